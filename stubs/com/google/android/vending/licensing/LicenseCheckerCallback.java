package com.google.android.vending.licensing;

/*
 * Stand-in for the Play Licensing library's callback (see README)
 */

public interface LicenseCheckerCallback {
	void allow(int reason);

	void dontAllow(int reason);

	void applicationError(int errorCode);
}
