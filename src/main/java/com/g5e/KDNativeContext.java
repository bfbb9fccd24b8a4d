/*
 * Loads the kdnative library when the class loads, and after the base Activity handles each
 * activity result, passes that result on to every listener in onResultListeners.
 */
package com.g5e;

import android.app.Activity;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 * The game's activity: the stores start their screens from it and hear their results
 */

public class KDNativeContext extends Activity {
	static {
		System.loadLibrary("kdnative");
	}

	public interface OnResultListener {
		void onActivityResult(int requestCode, int resultCode, Intent data);
	}

	/**
	 * The copy-on-write list lets a listener add or remove itself while a result is delivered,
	 * without a ConcurrentModificationException.
	 */
	public final List<OnResultListener> onResultListeners = new CopyOnWriteArrayList<>();

	public Activity getActivity() {
		return this;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		for (OnResultListener listener : onResultListeners) {
			listener.onActivityResult(requestCode, resultCode, data);
		}
	}
}
