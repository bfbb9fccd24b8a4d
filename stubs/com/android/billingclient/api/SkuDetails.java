package com.android.billingclient.api;

/*
 * Stand-in for the Play Billing Library 3 API, which no registry serves (see README)
 */

import org.json.JSONException;
import org.json.JSONObject;

/*
 * A product as the Play Store describes it, made from its JSON
 */

public class SkuDetails {
	public SkuDetails(String json) throws JSONException {
		m_Json = new JSONObject(json);
	}

	public String getSku() {
		return m_Json.optString("productId");
	}

	public String getType() {
		return m_Json.optString("type", BillingClient.SkuType.INAPP);
	}

	public String getTitle() {
		return m_Json.optString("title");
	}

	public String getDescription() {
		return m_Json.optString("description");
	}

	public String getPrice() {
		return m_Json.optString("price");
	}

	public String getPriceCurrencyCode() {
		return m_Json.optString("price_currency_code");
	}

	public String getIconUrl() {
		return m_Json.optString("iconUrl");
	}

	private final JSONObject m_Json;
}
