package com.android.billingclient.api;

/*
 * Stand-in for the Play Billing Library 3 API, which no registry serves (see README)
 */

public class BillingResult {
	BillingResult(int responseCode, String debugMessage) {
		m_ResponseCode = responseCode;
		m_DebugMessage = debugMessage;
	}

	public int getResponseCode() {
		return m_ResponseCode;
	}

	public String getDebugMessage() {
		return m_DebugMessage;
	}

	private final int m_ResponseCode;
	private final String m_DebugMessage;
}
