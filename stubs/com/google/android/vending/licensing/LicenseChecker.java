package com.google.android.vending.licensing;

import android.content.Context;

/*
 * Stand-in for the Play Licensing library's checker (see README). The licence server
 * is not rebuilt: it always refuses with NOT_LICENSED (561), and the answer comes
 * from another thread, as the real checker's does.
 */

public class LicenseChecker {
	public LicenseChecker(Context context, StrictPolicy policy, String encodedPublicKey) {
	}

	public void checkAccess(final LicenseCheckerCallback callback) {
		new Thread(() -> callback.dontAllow(NOT_LICENSED)).start();
	}

	public void onDestroy() {
	}

	private static final int NOT_LICENSED = 0x0231;
}
