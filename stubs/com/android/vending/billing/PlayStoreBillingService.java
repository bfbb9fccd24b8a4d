package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Stand-in for the Play Store's in-app billing service (see README). Billing is not rebuilt:
 * it owns nothing and knows no product until a test or the example calls addSkuDetails,
 * and only a test's own addPurchase pays for one. Its purchase screen is not rebuilt either:
 * whoever plays the device delivers that screen's result to the activity.
 */

public class PlayStoreBillingService extends IInAppBillingService.Stub {
	public PlayStoreBillingService(Context context) {
		m_Context = context;
	}

	/* details: the product's JSON as getSkuDetails returns it, with its "productId" and "type" */
	public synchronized void addSkuDetails(String details) throws JSONException {
		JSONObject json = new JSONObject(details);
		m_SkuDetails.put(json.getString("productId"), details);
		m_Types.put(json.getString("productId"), json.optString("type", "inapp"));
	}

	/* purchaseData: the purchase's JSON, with its "productId" and "purchaseToken" */
	public synchronized void addPurchase(String purchaseData, String signature) throws JSONException {
		JSONObject json = new JSONObject(purchaseData);
		m_Purchases.add(new String[] { json.getString("productId"), json.getString("purchaseToken"), purchaseData, signature });
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return type.equals("inapp") || type.equals("subs") ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> found = new ArrayList<>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (type.equals(m_Types.get(sku))) {
				found.add(m_SkuDetails.get(sku));
			}
		}
		Bundle result = response(RESULT_OK);
		result.putStringArrayList("DETAILS_LIST", found);
		return result;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		return getBuyIntentExtraParams(apiVersion, packageName, sku, type, developerPayload, null);
	}

	@Override
	public synchronized Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
		if (!type.equals(m_Types.get(sku))) {
			return response(RESULT_ITEM_UNAVAILABLE);
		}
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
		Bundle result = response(RESULT_OK);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(m_Context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return result;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
		for (String[] purchase : m_Purchases) {
			if (type.equals(m_Types.get(purchase[0]))) {
				skus.add(purchase[0]);
				data.add(purchase[2]);
				signatures.add(purchase[3]);
			}
		}
		Bundle result = response(RESULT_OK);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return result;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return m_Purchases.removeIf(purchase -> purchase[1].equals(purchaseToken)) ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
	}

	private static Bundle response(int responseCode) {
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", responseCode);
		return result;
	}

	private static final int RESULT_OK = 0, RESULT_BILLING_UNAVAILABLE = 3, RESULT_ITEM_UNAVAILABLE = 4, RESULT_ITEM_NOT_OWNED = 8;

	private final Context m_Context;
	private final Map<String, String> m_SkuDetails = new HashMap<>();
	private final Map<String, String> m_Types = new HashMap<>();
	/* productId, purchaseToken, purchase data, signature */
	private final List<String[]> m_Purchases = new ArrayList<>();
}
