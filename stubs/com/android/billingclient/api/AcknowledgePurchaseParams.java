package com.android.billingclient.api;

/*
 * Stand-in for the Play Billing Library 3 API, which no registry serves (see README)
 */

public class AcknowledgePurchaseParams {
	public static class Builder {
		public Builder setPurchaseToken(String purchaseToken) {
			m_Params.purchaseToken = purchaseToken;
			return this;
		}

		public AcknowledgePurchaseParams build() {
			return m_Params;
		}

		private final AcknowledgePurchaseParams m_Params = new AcknowledgePurchaseParams();
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	String purchaseToken;
}
