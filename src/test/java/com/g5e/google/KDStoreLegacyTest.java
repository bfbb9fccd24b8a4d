/*
 * Tests the legacy store against a bound PlayStoreBillingService. Each test installs the service
 * with three products, then builds a TestGame and a KDStoreLegacy through open(). Purchase screens
 * are answered by calling back the activity's last intent sender request with a result and an
 * intent of purchase extras. Two things are read directly to judge the outcome. The
 * SharedPreferences named after the class plus ".unfinished" hold receipt JSON as keys and show
 * what the store keeps as unfinished. owns() asks the service for the inapp items still held and
 * shows whether a purchase was consumed.
 */
package com.g5e.google;

import static com.g5e.TestGame.await;
import static com.g5e.TestGame.details;
import static com.g5e.TestGame.error;
import static com.g5e.TestGame.product;
import static com.g5e.TestGame.receipt;
import static com.g5e.TestGame.sign;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.vending.billing.PlayStoreBillingService;
import com.g5e.KDNativeContext;
import com.g5e.KDNativeStore;
import com.g5e.TestGame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class KDStoreLegacyTest {
	/* an app sold as the full version, whose licence is checked */
	public static class FullGame extends KDNativeContext {
		/**
		 * The package name gains ".full", which is what the licence test depends on.
		 */
		@Override
		public String getPackageName() {
			return super.getPackageName() + ".full";
		}
	}

	final Application app = RuntimeEnvironment.getApplication();
	final SharedPreferences unfinished = app.getSharedPreferences(KDStoreLegacy.class.getName() + ".unfinished", 0);
	PlayStoreBillingService playStore;
	TestGame game;
	KDStoreLegacy store;

	@Before
	public void sell() throws Exception {
		// A new service for each test, stocked with two items and one subscription before any
		// store opens.
		playStore = TestGame.installPlayStore();
		playStore.addSkuDetails(details("gems", "inapp"));
		playStore.addSkuDetails(details("coins", "inapp"));
		playStore.addSkuDetails(details("vip.subscr", "subs"));
	}

	/**
	 * Tests call this only after setting up whatever the store should find when it opens.
	 */
	void open(Class<? extends KDNativeContext> activityClass) throws Exception {
		game = new TestGame(activityClass);
		store = new KDStoreLegacy(game);
	}

	KDNativeStore.Request restore() throws Exception {
		KDNativeStore.Request marker = store.RestorePurchases();
		await(() -> marker.GetState() != -1);
		return marker;
	}

	/* starts a purchase and delivers the purchase screen's result as the device would */
	KDNativeStore.Request purchase(String id, int resultCode, String receipt, String signature) throws Exception {
		// Keeps the last request from before the purchase, so the wait is for a new screen and not
		// one left by an earlier purchase in the same test.
		ShadowActivity screens = shadowOf(game.activity);
		ShadowActivity.IntentSenderRequest before = screens.getLastIntentSenderRequest();
		KDNativeStore.Request request = store.BeginPurchase(product(store, id));
		await(() -> screens.getLastIntentSenderRequest() != before);
		// The extras of a purchase screen's result are always sent, even with RESULT_CANCELED and
		// a null receipt and signature.
		Intent data = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", receipt).putExtra("INAPP_DATA_SIGNATURE", signature);
		screens.callOnActivityResult(screens.getLastIntentSenderRequest().requestCode, resultCode, data);
		return request;
	}

	boolean owns(String id) throws Exception {
		// API version 3, inapp type, no continuation token.
		return playStore.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").contains(id);
	}

	@Test
	public void openDeliversUnfinishedPurchasesAndConsumesFinishedOnes() throws Exception {
		// The coins purchase exists on the service and is stored with true. The gems receipt
		// exists only in the preferences and is stored with false. Per its name, the test expects
		// gems to be reported purchased and coins to be consumed and removed from the preferences.
		playStore.addPurchase(receipt("coins", "finished"), sign(receipt("coins", "finished")));
		unfinished.edit().putBoolean(receipt("gems", "unfinished"), false).putBoolean(receipt("coins", "finished"), true).commit();
		open(KDNativeContext.class);
		await(() -> game.reports.contains("gems 0") && !unfinished.contains(receipt("coins", "finished")));
		assertFalse(owns("coins"));
	}

	@Test
	public void openFailsWhenThePlayStoreBillingServiceDoesNotResolve() throws Exception {
		// With the resolve info removed, the constructor is expected to throw KDNativeError 27.
		shadowOf(app.getPackageManager()).removeResolveInfosForIntent(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), "com.android.vending");
		assertEquals(27, error(() -> open(KDNativeContext.class)));
	}

	@Test
	public void getProductFindsItemsThenSubscriptionsElseFails() throws Exception {
		open(KDNativeContext.class);
		// Right after opening, the details are not loaded and the answer is 5. One idle plus
		// waiting on an empty task in m_WorkQueue lets the queued query finish, so a direct
		// GetProduct succeeds.
		assertEquals(5, error(() -> store.GetProduct("gems")));
		await(() -> true);
		store.m_WorkQueue.submit(() -> {}).get();
		assertEquals("Title of gems", store.GetProduct("gems").GetLocalizedTitle());
		// vip.subscr is found among the subscriptions, and an id that is in neither list gives 24.
		assertEquals("vip.subscr", product(store, "vip.subscr").GetID());
		assertEquals(24, error(() -> product(store, "unknown")));
	}

	@Test
	public void purchaseScreenResultEndsPaidCancelledOrFailed() throws Exception {
		open(KDNativeContext.class);
		String receipt = receipt("gems", "paid");
		playStore.addPurchase(receipt, sign(receipt));
		// The screen returns a receipt the service holds, with a valid signature, so the result is
		// state 0. The receipt stays in the unfinished preferences until FinishPurchase.
		KDNativeStore.Request paid = purchase("gems", Activity.RESULT_OK, receipt, sign(receipt));
		assertEquals(0, paid.GetState());
		assertEquals("GPA.paid", paid.GetOrderID());
		assertTrue(unfinished.contains(receipt));

		assertEquals(3, purchase("gems", Activity.RESULT_CANCELED, null, null).GetState());
		// A receipt paired with another receipt's signature fails verification, which gives state
		// 1.
		assertEquals(1, purchase("gems", Activity.RESULT_OK, receipt("gems", "forged"), sign(receipt)).GetState());
	}

	@Test
	public void finishConsumesOrOnlyDropsTheUnfinishedPurchase() throws Exception {
		open(KDNativeContext.class);
		String gems = receipt("gems", "gems"), coins = receipt("coins", "coins");
		playStore.addPurchase(gems, sign(gems));
		playStore.addPurchase(coins, sign(coins));
		// true consumes the purchase, so the service no longer holds gems. false drops only the
		// preferences entry, so coins stays owned.
		store.FinishPurchase(purchase("gems", Activity.RESULT_OK, gems, sign(gems)), true);
		store.FinishPurchase(purchase("coins", Activity.RESULT_OK, coins, sign(coins)), false);
		await(() -> !unfinished.contains(gems) && !unfinished.contains(coins));
		assertFalse(owns("gems"));
		assertTrue(owns("coins"));
	}

	@Test
	public void restoreReportsOwnedPurchasesThenTheMarker() throws Exception {
		open(KDNativeContext.class);
		playStore.addPurchase(receipt("vip.subscr", "vip"), sign(receipt("vip.subscr", "vip")));
		playStore.addPurchase(receipt("gems", "gems"), sign(receipt("gems", "gems")));
		restore();
		// The expected order is the subscription, then the item, then the marker with no product
		// id.
		assertEquals(java.util.Arrays.asList("vip.subscr 2", "gems 2", "null 2"), game.reports);
	}

	@Test
	public void restoreOfTheFullVersionFailsWhenTheLicenceIsRefused() throws Exception {
		open(FullGame.class);
		assertEquals(1, restore().GetState());
		// The format key is filled with the store title, giving "purchase_from_Play Store".
		assertEquals("null 1 purchase_from_Play Store", game.lastReport());
	}

	@Test
	public void closeStopsListeningAndUnbinds() throws Exception {
		open(KDNativeContext.class);
		await(() -> true);
		store.Close();
		// Close is expected to remove the store's result listener from the activity and unbind
		// exactly one connection.
		assertTrue(game.activity.onResultListeners.isEmpty());
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}
}
