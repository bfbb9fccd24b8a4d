package com.android.billingclient.api;

/*
 * Stand-in for the Play Billing Library 3 API, which no registry serves (see README)
 */

public class BillingFlowParams {
	public static class Builder {
		public Builder setSkuDetails(SkuDetails skuDetails) {
			m_Params.skuDetails = skuDetails;
			return this;
		}

		public Builder setOldSku(String oldSku, String purchaseToken) {
			m_Params.oldPurchaseToken = purchaseToken;
			return this;
		}

		public BillingFlowParams build() {
			return m_Params;
		}

		private final BillingFlowParams m_Params = new BillingFlowParams();
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	SkuDetails skuDetails;
	String oldPurchaseToken;
}
