package com.android.billingclient.api;

/*
 * Stand-in for the Play Billing Library 3 API, which no registry serves (see README)
 */

import java.util.List;

public class SkuDetailsParams {
	public static class Builder {
		public Builder setType(String type) {
			m_Params.type = type;
			return this;
		}

		public Builder setSkusList(List<String> skus) {
			m_Params.skus = skus;
			return this;
		}

		public SkuDetailsParams build() {
			return m_Params;
		}

		private final SkuDetailsParams m_Params = new SkuDetailsParams();
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	String type;
	List<String> skus;
}
