/*
 * Runs each store provider through the jobs a game would give it, then opens a push and prints
 * what Util holds. The class is itself the game's Context, so every request's state change arrives
 * in onRequestStateChanged and is printed as one line. run() sets m_Config and m_Activity before
 * any provider is built. It swaps m_Activity for a FullVersion activity before the third provider,
 * so that provider sees the changed package name through getNative. The jobs are: look up products
 * twice, buy one, restore, read the app link and title, close.
 */
package com.g5e;

import static com.g5e.TestGame.await;
import static com.g5e.TestGame.product;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.android.vending.billing.PlayStoreBillingService;
import com.g5e.google.KDStore;
import com.g5e.google.KDStoreLegacy;
import com.g5e.pgpl.Util;
import com.pushwoosh.notification.NotificationServiceExtension;

import java.security.KeyPairGenerator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/*
 * The README's example: the game's part (this Context) and the device's part, under Robolectric.
 * It runs the jobs of each store and opens a push, printing what comes back.
 */

@RunWith(RobolectricTestRunner.class)
public class Example implements KDNativeStore.Context {
	/* the same game, sold as the full version: its licence is checked */
	public static class FullVersion extends KDNativeContext {
		/**
		 * This is the only difference from KDNativeContext: the package name gets a suffix, so
		 * com.g5e.game becomes com.g5e.game.full.
		 */
		@Override
		public String getPackageName() {
			return super.getPackageName() + ".full";
		}
	}

	/**
	 * Product details in the JSON that SkuDetails and the legacy service read: two items and two
	 * subscriptions. The two subscription ids are the ones m_Config puts in a single subscription
	 * group.
	 */
	static final String[] PRODUCTS = {
		"{\"productId\":\"example.gems\",\"type\":\"inapp\",\"title\":\"100 gems\",\"price\":\"$0.99\",\"price_currency_code\":\"USD\"}",
		"{\"productId\":\"example.coins\",\"type\":\"inapp\",\"title\":\"500 coins\",\"price\":\"$1.99\",\"price_currency_code\":\"USD\"}",
		"{\"productId\":\"example.subscr.month\",\"type\":\"subs\",\"title\":\"VIP for a month\",\"price\":\"$4.99\",\"price_currency_code\":\"USD\"}",
		"{\"productId\":\"example.subscr.year\",\"type\":\"subs\",\"title\":\"VIP for a year\",\"price\":\"$39.99\",\"price_currency_code\":\"USD\"}"};

	/**
	 * Texts that providers ask for by key. purchase_from_%s is a format key that takes a store
	 * name, and Map.get gives null for a key that is not listed.
	 */
	static final Map<String, String> TEXTS = Map.of(
		"purchase_canceled", "The purchase was cancelled",
		"purchase_denied", "Purchases are turned off on this device",
		"service_offline", "The store is offline",
		"service_unavailable", "The item is not for sale",
		"purchase_from_%s", "Please buy the full game from %s");

	/**
	 * Both fields are set in run() before a provider is built, and providers reach them only
	 * through getConfig and getNative.
	 */
	JSONObject m_Config;
	KDNativeContext m_Activity;

	@Override
	public JSONObject getConfig() {
		return m_Config;
	}

	@Override
	public KDNativeContext getNative() {
		return m_Activity;
	}

	@Override
	public String getString(String name) {
		return TEXTS.get(name);
	}

	/**
	 * Builds one printed line per state change; a null error adds nothing. For example, state 3
	 * with the error "The purchase was cancelled" prints "  request example.gems: state 3, The
	 * purchase was cancelled".
	 */
	@Override
	public void onRequestStateChanged(KDNativeStore.Request request) {
		String error = request.GetLocalizedError();
		System.out.println("  request " + request.GetProductID() + ": state " + request.GetState() + (error == null ? "" : ", " + error));
	}

	/**
	 * Each provider ends a purchase in its own way, so run() takes the purchase step as a lambda
	 * that returns once the purchase is over.
	 */
	interface Purchase {
		void start(KDNativeStore.Product product) throws Exception;
	}

	/* the store's jobs as the game runs them */
	void run(KDNativeStore.Provider store, Purchase purchase) throws Exception {
		// The first pass calls GetProduct directly, right after opening. Details may still be
		// loading then, so a KDNativeError such as 5 (in progress) can be printed instead of a
		// product.
		for (String id : new String[] { "example.gems", "example.subscr.month", "example.unknown" }) {
			try {
				store.GetProduct(id);
			} catch (KDNativeError e) {
				System.out.println("GetProduct(" + id + "): KDNativeError " + e.code);
			}
		}
		// The second pass goes through TestGame.product, which asks again while the answer is 5.
		// Here example.unknown is expected to end in an error code rather than a product.
		for (String id : new String[] { "example.gems", "example.subscr.month", "example.unknown" }) {
			try {
				KDNativeStore.Product product = product(store, id);
				System.out.println("GetProduct(" + id + "): " + product.GetLocalizedTitle() + ", " + product.GetLocalizedPrice() + " " + product.GetCurrencyCode());
			} catch (KDNativeError e) {
				System.out.println("GetProduct(" + id + "): KDNativeError " + e.code);
			}
		}
		System.out.println("BeginPurchase(example.gems)");
		purchase.start(product(store, "example.gems"));
		System.out.println("RestorePurchases()");
		// The marker request is reported after the owned purchases. Waiting for its state to leave
		// -1 is enough whether the provider restores at once or later.
		KDNativeStore.Request marker = store.RestorePurchases();
		await(() -> marker.GetState() != -1);
		System.out.println("GetAppLink(): " + store.GetAppLink());
		System.out.println("GetTitle(): " + store.GetTitle());
		store.Close();
		System.out.println("Close()");
	}

	@Test
	public void run() throws Exception {
		// A new RSA public key on each run, Base64 without line breaks; its private half is thrown
		// away here. SUBS_GROUPS is a list of groups, here one group of month and year.
		m_Config = new JSONObject()
			.put("RSA_KEY", Base64.encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP))
			.put("SUBS_GROUPS", new JSONArray().put(new JSONArray().put("example.subscr.month").put("example.subscr.year")));
		// setup() takes the activity through its creation lifecycle, so providers get a resumed
		// KDNativeContext.
		m_Activity = Robolectric.buildActivity(KDNativeContext.class).setup().get();

		System.out.println("== KDStore (Play Billing Library) ==");
		// The details are registered on the BillingClient class itself, before KDStore is built.
		for (String details : PRODUCTS) {
			BillingClient.addSkuDetails(new SkuDetails(details));
		}
		KDStore store = new KDStore(this);
		// await(() -> true) idles the main looper once, so work the constructor posted runs before
		// the jobs start.
		await(() -> true);
		run(store, product -> {
			// For KDStore the lambda only starts the purchase and waits until the request's state
			// leaves -1.
			KDNativeStore.Request request = store.BeginPurchase(product);
			await(() -> request.GetState() != -1);
		});

		System.out.println("== KDStoreLegacy (in-app billing service) ==");
		// Makes the legacy billing service resolve and bind; this must happen before KDStoreLegacy
		// is built.
		PlayStoreBillingService playStore = TestGame.installPlayStore();
		for (String details : PRODUCTS) {
			playStore.addSkuDetails(details);
		}
		// The shadow records the intent senders that the activity starts, and that record is how
		// the purchase screen is seen.
		ShadowActivity device = shadowOf(m_Activity);
		KDStoreLegacy legacy = new KDStoreLegacy(this);
		run(legacy, product -> {
			legacy.BeginPurchase(product);
			// The lambda waits for the purchase screen's intent sender, then answers its request
			// code with RESULT_CANCELED and no data, as a player backing out would.
			await(() -> device.getLastIntentSenderRequest() != null);
			System.out.println("  the Play Store's purchase screen opens, and the player leaves it");
			device.callOnActivityResult(device.getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED, null);
		});

		System.out.println("== KDStoreLegacy, the full version: its licence is checked ==");
		m_Activity = Robolectric.buildActivity(FullVersion.class).setup().get();
		KDStoreLegacy full = new KDStoreLegacy(this);
		System.out.println("RestorePurchases()");
		// Only a restore runs for the full version; KDStoreLegacyTest expects state 1 with the
		// purchase_from text when the licence is refused.
		KDNativeStore.Request marker = full.RestorePurchases();
		await(() -> marker.GetState() != -1);
		full.Close();

		System.out.println("== Push ==");
		Bundle push = new Bundle();
		push.putString("title", "Your daily gift is waiting");
		push.putString("u", "{\"gift\":\"example.gems\"}");
		// The bundle has a title and a u string. After openPush, Util should hold both as JSON.
		NotificationServiceExtension.openPush(m_Activity.getApplication(), push);
		System.out.println("Util holds: " + Util.GetInstance().GetPush());
	}
}
