/*
 * Connects the native store layer to Google Play Billing: it loads product details on demand,
 * launches purchase flows, turns purchase updates into request objects reported to the native
 * context, and acknowledges or consumes purchases when the caller finishes them. The billing
 * client is built and connected in the constructor, reconnected on disconnect, and triggers a
 * restore of owned purchases once setup finishes. Three maps keyed by product ID hold shared
 * state: query results, loaded products and purchase requests. Callers poll GetProduct until it
 * returns a product, pass that product to BeginPurchase, then call FinishPurchase on requests
 * reported as purchased.
 */
package com.g5e.google;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class KDStore extends KDStoreBase implements PurchasesUpdatedListener, BillingClientStateListener {
	public KDStore(KDNativeStore.Context context) throws JSONException {
		super(context);

		// This object is registered both as the purchase-update listener and, through
		// startConnection, as the connection-state listener, so later billing callbacks all come
		// back to the methods below.
		m_BillingClient = BillingClient.newBuilder(context.getNative().getActivity()).setListener(this).enablePendingPurchases().build();
		m_BillingClient.startConnection(this);
	}

	/*
	 * KDNativeStore.Provider methods
	 */

	@Override
	public KDNativeStore.Request BeginPurchase(KDNativeStore.Product product) {
		// Show the purchase sheet

		BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setSkuDetails((SkuDetails) product.GetNativeObject());
		// A non-null group means the product belongs to a configured subscription group, and
		// buying it should replace an owned member of that group rather than add a second
		// subscription.
		ArrayList<String> subs = findStringGroup(m_SubscriptionGroups, product.GetID());
		if (subs != null) {
			// Replace the first owned subscription of the same group
			Purchase.PurchasesResult result = m_BillingClient.queryPurchases(BillingClient.SkuType.SUBS);
			// Takes the first owned subscription in the same group that is not the product being
			// bought. For example, with group [a, b, c] and c owned, buying a sets c as the old
			// SKU, while buying c again finds nothing to replace.
			for (Purchase purchase : result.getPurchasesList()) {
				String purchaseId = purchase.getSku();
				if (purchaseId.equals(product.GetID())) {
					continue;
				}

				if (subs.contains(purchaseId)) {
					builder.setOldSku(purchase.getSku(), purchase.getPurchaseToken());
					break;
				}
			}
		}

		// A failed launch throws before any request is stored, so no request is left waiting for a
		// callback.
		BillingResult launchResult = m_BillingClient.launchBillingFlow(m_Context.getNative().getActivity(), builder.build());

		int error = getResponseErr(launchResult.getResponseCode());
		if (error != BILLING_RESPONSE_RESULT_OK) {
			System.err.println("[KDStore] BeginPurchase: " + launchResult.getDebugMessage());
			throw new KDNativeError(error);
		}

		// The request is keyed by product ID so onPurchasesUpdated can find it; a second
		// BeginPurchase for the same ID replaces the earlier entry.
		PurchaseRequest result = new PurchaseRequest(product.GetID());
		m_Requests.put(product.GetID(), result);
		return result;
	}

	@Override
	public void Close() {
		m_BillingClient.endConnection();
		// With the client cleared, onBillingServiceDisconnected no longer reconnects; other
		// methods that use the client must not be called after this.
		m_BillingClient = null;
	}

	@Override
	public void FinishPurchase(KDNativeStore.Request request, boolean consumePurchase) {
		Purchase purchase = (Purchase) request.GetNativeObject();
		// setFailed clears the purchase, so failed requests and the restore marker both arrive
		// here with no native object.
		if (purchase == null) {
			// Failed purchase or restore purchases marker
			return;
		}

		// 1. Acknowledge the purchase
		// 2. If it's a consumable IAP, consume it

		String purchaseToken = purchase.getPurchaseToken();
		if (purchaseToken == null) {
			return;
		}

		// A non-consumable is only acknowledged; a consumable takes the consume path instead of a
		// separate acknowledgment.
		if (!consumePurchase) {
			AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
				.setPurchaseToken(purchaseToken)
				.build();

			m_BillingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
				@Override
				public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
					int responseCode = billingResult.getResponseCode();
					// The outcome is only logged; the request's state is not changed and the
					// caller is not told.
					if (responseCode != BILLING_RESPONSE_RESULT_OK) {
						System.err.println("[KDStore] onAcknowledgePurchaseResponse: " + billingResult.getDebugMessage());
					}
				}
			});
		} else {
			ConsumeParams params = ConsumeParams.newBuilder()
				.setPurchaseToken(purchaseToken)
				.build();

			m_BillingClient.consumeAsync(params, new ConsumeResponseListener() {
				@Override
				public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
					int responseCode = billingResult.getResponseCode();
					if (responseCode != BILLING_RESPONSE_RESULT_OK) {
						System.err.println("[KDStore] onConsumeResponse: " + billingResult.getDebugMessage());
					}
				}
			});
		}
	}

	@Override
	public KDNativeStore.Product GetProduct(String productIdentifier) {
		// A null value in m_ProductRequests means a query is in flight, and a non-null value is a
		// finished query result. First call: null is stored, the query starts, and 5 is thrown.
		// Calls while it is pending also throw 5. After an error result, the next call removes the
		// entry and throws the mapped error; the call after that starts a new query. If the query
		// succeeds but the ID is not returned, the entry is removed, 5 is thrown, and the next
		// call queries again.
		if (!m_Products.containsKey(productIdentifier)) {
			// The first call starts an asynchronous query and throws;
			// a later call reports the query's error or returns the product

			BillingResult requestState = m_ProductRequests.get(productIdentifier);
			if (requestState != null) {
				m_ProductRequests.remove(productIdentifier);
				int error = getResponseErr(requestState.getResponseCode());
				if (error != BILLING_RESPONSE_RESULT_OK) {
					System.err.println("[KDStore] GetProduct: " + requestState.getDebugMessage());
					throw new KDNativeError(error);
				}
			} else if (!m_ProductRequests.containsKey(productIdentifier)) {
				// Marking the query before starting it stops repeated calls from starting
				// duplicate queries for the same ID.
				m_ProductRequests.put(productIdentifier, null);
				SkuDetailsParams params = SkuDetailsParams.newBuilder()
					.setType(guessSkuType(productIdentifier))
					.setSkusList(Arrays.asList(productIdentifier))
					.build();

				m_BillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
						// The result is stored even on success. Once the product lands in
						// m_Products, the containsKey check above skips this map entirely.
						m_ProductRequests.put(productIdentifier, billingResult);

						if (skuDetailsList == null) {
							return;
						}

						for (SkuDetails skuDetails : skuDetailsList) {
							m_Products.put(skuDetails.getSku(), new SkuProduct(skuDetails));
						}
					}
				});
			}

			throw new KDNativeError(5);
		}

		KDNativeStore.Product result = m_Products.get(productIdentifier);
		if (result == null) {
			throw new KDNativeError(24);
		}
		return result;
	}

	@Override
	public KDNativeStore.Request RestorePurchases() {
		// An error on the subscription query is ignored silently, while an in-app query error
		// aborts the restore with an exception.
		Purchase.PurchasesResult subs = m_BillingClient.queryPurchases(BillingClient.SkuType.SUBS);
		if (subs.getResponseCode() == BILLING_RESPONSE_RESULT_OK) {
			onPurchasesUpdated(subs.getBillingResult(), subs.getPurchasesList());
		}

		Purchase.PurchasesResult inapp = m_BillingClient.queryPurchases(BillingClient.SkuType.INAPP);

		int error = getResponseErr(inapp.getResponseCode());
		if (error != BILLING_RESPONSE_RESULT_OK) {
			System.err.println("[KDStore] RestorePurchases: " + inapp.getBillingResult().getDebugMessage());
			throw new KDNativeError(error);
		}
		onPurchasesUpdated(inapp.getBillingResult(), inapp.getPurchasesList());

		// Marker request that signals the end of the restore
		PurchaseRequest result = new PurchaseRequest(null);
		m_Requests.put(null, result);
		result.setFailed(2, null);
		m_Context.onRequestStateChanged(result);
		return result;
	}

	/*
	 * BillingClientStateListener methods
	 */

	@Override
	public void onBillingServiceDisconnected() {
		// Try to reconnect
		if (m_BillingClient != null) {
			// Reconnects at once on every disconnect, with no delay or retry limit.
			m_BillingClient.startConnection(this);
		}
	}

	@Override
	public void onBillingSetupFinished(BillingResult billingResult) {
		// Runs whatever setup result was reported. Exceptions are caught because this is a billing
		// callback with no caller to handle them.
		try {
			// Check past purchases
			RestorePurchases();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/*
	 * PurchasesUpdatedListener methods
	 */

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		int responseCode = billingResult.getResponseCode();
		if (responseCode == BILLING_RESPONSE_RESULT_OK) {
			if (purchases == null) {
				return;
			}

			for (Purchase purchase : purchases) {
				// Pending purchases are skipped and are reported only when a later update shows
				// them as purchased.
				if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
					continue;
				}

				int requestState = 0;

				// A purchase with no matching request, such as one found during a restore, gets a
				// new request that is already marked 2. Because its state is then not -1, it is
				// reported with state 2.
				PurchaseRequest result = m_Requests.get(purchase.getSku());
				if (result == null) {
					result = new PurchaseRequest(purchase.getSku());
					result.setPurchased(2, purchase);
					m_Requests.put(purchase.getSku(), result);
				}

				try {
					// A verification exception marks the request as failed with state 1 and the
					// exception's message instead of reporting the purchase.
					verifyPurchase(m_PublicKey, purchase.getOriginalJson(), purchase.getSignature());

					// Requests that are not in progress are reported as restored
					if (result.GetState() != -1) {
						// A request created by BeginPurchase still holds its initial -1 and is set
						// to 0. Any other request, for example one already reported, is set to 2.
						requestState = 2;
					}
					result.setPurchased(requestState, purchase);
				} catch (Throwable t) {
					t.printStackTrace();
					result.setFailed(1, t.getLocalizedMessage());
				}

				m_Context.onRequestStateChanged(result);
			}
		} else {
			// The error callback names no product, so every request still at -1 is failed: state 3
			// for a user cancel, otherwise state 1.
			for (PurchaseRequest request : m_Requests.values()) {
				if (request.GetState() != -1)
					continue;

				if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
					request.setFailed(3, getResponseDesc(responseCode));
				} else {
					request.setFailed(1, getResponseDesc(responseCode));
				}

				m_Context.onRequestStateChanged(request);
			}
		}
	}

	/**
	 * Product query results per product ID, used by GetProduct as described above.
	 */
	final Map<String, BillingResult> m_ProductRequests = new HashMap<>();
	final Map<String, SkuProduct> m_Products = new HashMap<>();
	/**
	 * Purchase requests keyed by product ID, plus the restore marker under the null key.
	 */
	final Map<String, PurchaseRequest> m_Requests = new HashMap<>();

	/**
	 * State starts at -1 and changes only through setPurchased or setFailed. GetOrderID and
	 * GetReceipt read the stored purchase, so they rely on the request having been set purchased.
	 */
	static class PurchaseRequest extends KDNativeStore.Request {
		final String productId;

		private int state = -1;
		private String error = null;
		private Purchase purchase;

		PurchaseRequest(String productId) {
			this.productId = productId;
		}

		@Override
		public String GetLocalizedError() {
			return error;
		}

		@Override
		public Object GetNativeObject() {
			return purchase;
		}

		@Override
		public String GetOrderID() {
			return purchase.getOrderId();
		}

		@Override
		public String GetProductID() {
			return productId;
		}

		@Override
		public String GetReceipt() {
			return purchase.getOriginalJson();
		}

		@Override
		public int GetState() {
			return state;
		}

		final void setPurchased(int state, Purchase purchase) {
			this.state = state;
			this.error = null;
			this.purchase = purchase;
		}

		final void setFailed(int state, String error) {
			this.state = state;
			this.error = error;
			this.purchase = null;
		}
	}

	/**
	 * Exposes SkuDetails through the native product interface. GetNativeObject returns the
	 * details, which BeginPurchase casts back to SkuDetails for the billing flow.
	 */
	static class SkuProduct extends KDNativeStore.Product {
		final SkuDetails details;

		SkuProduct(SkuDetails details) {
			this.details = details;
		}

		@Override
		public String GetCurrencyCode() {
			return details.getPriceCurrencyCode();
		}

		@Override
		public String GetID() {
			return details.getSku();
		}

		@Override
		public String GetIconURL() {
			return details.getIconUrl();
		}

		@Override
		public String GetLocalizedDescription() {
			return details.getDescription();
		}

		@Override
		public String GetLocalizedPrice() {
			return details.getPrice();
		}

		@Override
		public String GetLocalizedTitle() {
			return details.getTitle();
		}

		@Override
		public Object GetNativeObject() {
			return details;
		}

		@Override
		public int GetRewardAmount() {
			// Always returns 0 for products from this store.
			return 0;
		}
	}

	/**
	 * Created in the constructor and set to null by Close.
	 */
	private BillingClient m_BillingClient;
}
