/*
 * Reads order id, product id and token from the stored JSON. In this stub a purchaseState of 0
 * reads as PURCHASED and any other value reads as PENDING.
 */
package com.android.billingclient.api;

/*
 * Stand-in for the Play Billing Library 3 API, which no registry serves (see README)
 */

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * A purchase as the Play Store signs it: its JSON and the signature of that JSON
 */

public class Purchase {
	public interface PurchaseState {
		int PURCHASED = 1, PENDING = 2;
	}

	public static class PurchasesResult {
		PurchasesResult(BillingResult billingResult, List<Purchase> purchases) {
			m_BillingResult = billingResult;
			m_Purchases = purchases;
		}

		public BillingResult getBillingResult() {
			return m_BillingResult;
		}

		public int getResponseCode() {
			return m_BillingResult.getResponseCode();
		}

		public List<Purchase> getPurchasesList() {
			return m_Purchases;
		}

		private final BillingResult m_BillingResult;
		private final List<Purchase> m_Purchases;
	}

	public Purchase(String originalJson, String signature) throws JSONException {
		m_OriginalJson = originalJson;
		m_Signature = signature;
		m_Json = new JSONObject(originalJson);
	}

	public String getOrderId() {
		return m_Json.optString("orderId");
	}

	public String getSku() {
		return m_Json.optString("productId");
	}

	public String getPurchaseToken() {
		return m_Json.optString("purchaseToken");
	}

	public int getPurchaseState() {
		return m_Json.optInt("purchaseState") == 0 ? PurchaseState.PURCHASED : PurchaseState.PENDING;
	}

	public String getOriginalJson() {
		return m_OriginalJson;
	}

	public String getSignature() {
		return m_Signature;
	}

	private final String m_OriginalJson, m_Signature;
	private final JSONObject m_Json;
}
