/*
 * Keeps SKU details and purchases in static collections that every client shares, and posts each
 * asynchronous answer through a main-looper Handler.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Stand-in for the Play Billing Library 3 API, which no registry serves (see README).
 * Billing is not rebuilt: the store owns nothing and knows no product until a test or
 * the example calls addSkuDetails, and only a test's own addPurchase pays for one.
 * A launched flow ends paid when its product was paid that way, else cancelled by the user.
 * Results come on the main thread, as the library's do.
 */

public class BillingClient {
	public interface BillingResponseCode {
		int OK = 0, USER_CANCELED = 1, ITEM_UNAVAILABLE = 4, ITEM_NOT_OWNED = 8;
	}

	public interface SkuType {
		String INAPP = "inapp", SUBS = "subs";
	}

	public static class Builder {
		public Builder setListener(PurchasesUpdatedListener listener) {
			m_Listener = listener;
			return this;
		}

		public Builder enablePendingPurchases() {
			return this;
		}

		public BillingClient build() {
			return new BillingClient(m_Listener);
		}

		private PurchasesUpdatedListener m_Listener;
	}

	/**
	 * This stub ignores the context, whereas the library uses it to bind to the Play billing
	 * service.
	 */
	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public static synchronized void addSkuDetails(SkuDetails details) {
		s_SkuDetails.put(details.getSku(), details);
	}

	public static synchronized void addPurchase(Purchase purchase) {
		s_Purchases.add(purchase);
	}

	BillingClient(PurchasesUpdatedListener listener) {
		m_Listener = listener;
	}

	public void startConnection(final BillingClientStateListener listener) {
		// Setup always succeeds here, while the library can report failures such as
		// BILLING_UNAVAILABLE.
		m_Handler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
	}

	/**
	 * This is empty here, whereas the library closes its service connection.
	 */
	public void endConnection() {
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
		final List<SkuDetails> found = new ArrayList<>();
		synchronized (BillingClient.class) {
			for (String sku : params.skus) {
				SkuDetails details = s_SkuDetails.get(sku);
				if (details != null && details.getType().equals(params.type)) {
					found.add(details);
				}
			}
		}
		m_Handler.post(() -> listener.onSkuDetailsResponse(result(found.isEmpty() ? BillingResponseCode.ITEM_UNAVAILABLE : BillingResponseCode.OK), found));
	}

	/**
	 * This stub shows no purchase screen and always returns OK.
	 */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		final List<Purchase> paid = new ArrayList<>();
		synchronized (BillingClient.class) {
			for (Purchase purchase : s_Purchases) {
				if (purchase.getSku().equals(params.skuDetails.getSku())) {
					paid.add(purchase);
				}
			}
			if (!paid.isEmpty() && params.oldPurchaseToken != null) {
				remove(params.oldPurchaseToken);
			}
		}
		m_Handler.post(() -> m_Listener.onPurchasesUpdated(result(paid.isEmpty() ? BillingResponseCode.USER_CANCELED : BillingResponseCode.OK), paid));
		return result(BillingResponseCode.OK);
	}

	public Purchase.PurchasesResult queryPurchases(String skuType) {
		List<Purchase> owned = new ArrayList<>();
		synchronized (BillingClient.class) {
			for (Purchase purchase : s_Purchases) {
				SkuDetails details = s_SkuDetails.get(purchase.getSku());
				if ((details != null ? details.getType() : SkuType.INAPP).equals(skuType)) {
					owned.add(purchase);
				}
			}
		}
		return new Purchase.PurchasesResult(result(BillingResponseCode.OK), owned);
	}

	public void acknowledgePurchase(final AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
		m_Handler.post(() -> listener.onAcknowledgePurchaseResponse(result(owns(params.purchaseToken) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED)));
	}

	public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
		m_Handler.post(() -> listener.onConsumeResponse(result(remove(params.purchaseToken) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken));
	}

	private static synchronized boolean owns(String purchaseToken) {
		return s_Purchases.stream().anyMatch(purchase -> purchase.getPurchaseToken().equals(purchaseToken));
	}

	private static synchronized boolean remove(String purchaseToken) {
		return s_Purchases.removeIf(purchase -> purchase.getPurchaseToken().equals(purchaseToken));
	}

	private static BillingResult result(int responseCode) {
		return new BillingResult(responseCode, responseCode == BillingResponseCode.OK ? "" : "Response " + responseCode);
	}

	private static final Map<String, SkuDetails> s_SkuDetails = new HashMap<>();
	private static final List<Purchase> s_Purchases = new ArrayList<>();

	private final Handler m_Handler = new Handler(Looper.getMainLooper());
	private final PurchasesUpdatedListener m_Listener;
}
