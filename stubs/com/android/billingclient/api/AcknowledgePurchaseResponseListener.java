package com.android.billingclient.api;

/*
 * Stand-in for the Play Billing Library 3 API, which no registry serves (see README)
 */

public interface AcknowledgePurchaseResponseListener {
	void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
