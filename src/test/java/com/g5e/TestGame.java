/*
 * Plays the game's part for the store tests and provides the device-side helpers. The config's
 * RSA_KEY is the public half of KEYS, and sign() uses the private half, so every receipt signed
 * here verifies against every config given out in the same run. Each state change a store reports
 * is appended to reports as one string. The static helpers build receipt and details JSON,
 * register the legacy billing service with Robolectric, and drive the main looper until a
 * condition holds or a product answer stops being 5.
 */
package com.g5e;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBillingService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/*
 * The game's part in the tests: it hands the store its config and texts (a text is its key)
 * and keeps each request's report as "<product id> <state>[ <error>]"
 */

public class TestGame implements KDNativeStore.Context {
	/**
	 * The ids of the one subscription group in the config; KDStoreTest buys them to test
	 * replacement within a group.
	 */
	public static final String SUBS_MONTH = "group.subscr.month", SUBS_YEAR = "group.subscr.year";

	public final KDNativeContext activity;
	/**
	 * A copy-on-write list, so the test thread can read it while another thread adds a report.
	 */
	public final List<String> reports = new CopyOnWriteArrayList<>();

	public TestGame(Class<? extends KDNativeContext> activityClass) {
		activity = Robolectric.buildActivity(activityClass).setup().get();
	}

	@Override
	public JSONObject getConfig() {
		// A new JSONObject on each call. put declares JSONException, so it is rethrown unchecked.
		try {
			return new JSONObject()
				.put("RSA_KEY", Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded()))
				.put("SUBS_GROUPS", new JSONArray().put(new JSONArray().put(SUBS_MONTH).put(SUBS_YEAR)));
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public KDNativeContext getNative() {
		return activity;
	}

	@Override
	public String getString(String name) {
		// Returns the key itself, so tests compare errors by key, such as purchase_canceled.
		return name;
	}

	@Override
	public void onRequestStateChanged(KDNativeStore.Request request) {
		String error = request.GetLocalizedError();
		// For example, gems ending purchased gives "gems 0", and the restore marker, which has no
		// product id, gives "null 2".
		reports.add(request.GetProductID() + " " + request.GetState() + (error == null ? "" : " " + error));
	}

	public String lastReport() {
		// Gives null while nothing has been reported yet.
		return reports.isEmpty() ? null : reports.get(reports.size() - 1);
	}

	/* a purchase's JSON as the Play Store makes it */
	public static String receipt(String productId, String purchaseToken) {
		// The token also forms the order id, so receipt("gems", "paid") has orderId GPA.paid.
		// purchaseState 0 is what the Purchase class here reads as PURCHASED.
		return "{\"orderId\":\"GPA." + purchaseToken + "\",\"productId\":\"" + productId + "\",\"purchaseToken\":\"" + purchaseToken + "\",\"purchaseState\":0}";
	}

	/* product details' JSON as the Play Store gives them */
	public static String details(String productId, String type) {
		// Every product gets the title "Title of <id>" and the price $0.99 in USD, and the tests
		// assert these values.
		return "{\"productId\":\"" + productId + "\",\"type\":\"" + type + "\",\"title\":\"Title of " + productId + "\",\"price\":\"$0.99\",\"price_currency_code\":\"USD\"}";
	}

	/**
	 * SHA1withRSA over the data's bytes in the default charset, signed with the private key of
	 * KEYS and Base64-encoded.
	 */
	public static String sign(String data) throws Exception {
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(KEYS.getPrivate());
		signature.update(data.getBytes());
		return Base64.getEncoder().encodeToString(signature.sign());
	}

	/* the device's part: the Play Store's billing service resolves and binds */
	public static PlayStoreBillingService installPlayStore() {
		Application app = RuntimeEnvironment.getApplication();
		PlayStoreBillingService playStore = new PlayStoreBillingService(app);
		// The action and package that the legacy store binds to. The resolve info lets the package
		// manager find the service, and the second shadow call makes bindService connect to
		// playStore.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = "InAppBillingService";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), playStore);
		return playStore;
	}

	/* runs the main thread's work until the condition holds */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		// Tries for up to 10 seconds. Each round idles the main looper first and then checks, so a
		// condition that already holds returns after one idle; await(() -> true) relies on this.
		// The 10 ms sleep gives other threads time.
		for (long end = System.currentTimeMillis() + 10000;; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
		}
	}

	public interface Call {
		void run() throws Exception;
	}

	/* the native error code that the call throws */
	public static int error(Call call) throws Exception {
		try {
			call.run();
		} catch (KDNativeError e) {
			return e.code;
		}
		throw new AssertionError("no KDNativeError");
	}

	/* the game's way to get a product: asks again while the store answers 5 (in progress) */
	public static KDNativeStore.Product product(KDNativeStore.Provider store, String id) throws InterruptedException {
		// The same 10-second loop as await, but it retries GetProduct. Any code other than 5, or a
		// 5 after the deadline, is rethrown.
		for (long end = System.currentTimeMillis() + 10000;; Thread.sleep(10)) {
			try {
				shadowOf(Looper.getMainLooper()).idle();
				return store.GetProduct(id);
			} catch (KDNativeError e) {
				if (e.code != 5 || System.currentTimeMillis() > end) {
					throw e;
				}
			}
		}
	}

	/**
	 * One key pair per class load, made in the static block; if RSA is not available, class
	 * initialisation fails.
	 */
	static final KeyPair KEYS;

	static {
		try {
			KEYS = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
