/*
 * Tests KDStore against state that BillingClient keeps in static fields. Each test first opens a
 * store and waits for "null 2", the marker that opening reports after restoring owned purchases.
 * pay() adds a purchase signed with TestGame's key, so its receipt verifies. purchase() begins a
 * purchase and waits until the request's state leaves -1.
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

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.g5e.KDNativeContext;
import com.g5e.KDNativeStore;
import com.g5e.TestGame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/*
 * The billing stand-in keeps its products and purchases for the whole run: each test uses products of its own
 */

@RunWith(RobolectricTestRunner.class)
public class KDStoreTest {
	TestGame game;
	KDStore store;

	@Before
	public void open() throws Exception {
		game = new TestGame(KDNativeContext.class);
		store = new KDStore(game);
		await(() -> "null 2".equals(game.lastReport()));
	}

	static void sell(String id, String type) throws Exception {
		BillingClient.addSkuDetails(new SkuDetails(details(id, type)));
	}

	static Purchase pay(String id, String token) throws Exception {
		Purchase purchase = new Purchase(receipt(id, token), sign(receipt(id, token)));
		BillingClient.addPurchase(purchase);
		return purchase;
	}

	KDNativeStore.Request purchase(String id) throws Exception {
		KDNativeStore.Request request = store.BeginPurchase(product(store, id));
		await(() -> request.GetState() != -1);
		return request;
	}

	@Test
	public void openRestoresOwnedPurchasesThenTheMarker() throws Exception {
		sell("k1.gems", "inapp");
		pay("k1.gems", "k1-token");
		// A second store is opened after k1.gems is paid, so its restore on opening must report
		// it.
		game = new TestGame(KDNativeContext.class);
		new KDStore(game);
		await(() -> "null 2".equals(game.lastReport()));
		assertTrue(game.reports.contains("k1.gems 2"));
	}

	@Test
	public void getProductStartsTheQueryThenReturnsTheProductOrTheError() throws Exception {
		sell("k2.gems", "inapp");
		// The first call only starts the details query and answers 5; product() then retries until
		// the details are in.
		assertEquals(5, error(() -> store.GetProduct("k2.gems")));
		KDNativeStore.Product product = product(store, "k2.gems");
		assertEquals("Title of k2.gems", product.GetLocalizedTitle());
		assertEquals("$0.99", product.GetLocalizedPrice());
		assertEquals("USD", product.GetCurrencyCode());
		assertEquals(24, error(() -> product(store, "k2.unknown")));
	}

	@Test
	public void purchaseEndsPaidFailedOrCancelled() throws Exception {
		sell("k3.gems", "inapp");
		pay("k3.gems", "k3-token");
		KDNativeStore.Request paid = purchase("k3.gems");
		assertEquals(0, paid.GetState());
		assertEquals("GPA.k3-token", paid.GetOrderID());
		assertEquals(receipt("k3.gems", "k3-token"), paid.GetReceipt());

		sell("k3.forged", "inapp");
		// The signature is over a different string, so verification fails and the purchase ends in
		// state 1.
		BillingClient.addPurchase(new Purchase(receipt("k3.forged", "k3-forged"), sign("forged")));
		assertEquals(1, purchase("k3.forged").GetState());

		sell("k3.unpaid", "inapp");
		// No purchase exists for k3.unpaid, and the request ends cancelled with the
		// purchase_canceled key.
		KDNativeStore.Request cancelled = purchase("k3.unpaid");
		assertEquals(3, cancelled.GetState());
		assertEquals("purchase_canceled", cancelled.GetLocalizedError());
	}

	@Test
	public void subscriptionReplacesTheOwnedOneOfItsGroup() throws Exception {
		sell(TestGame.SUBS_MONTH, "subs");
		sell(TestGame.SUBS_YEAR, "subs");
		pay(TestGame.SUBS_MONTH, "month-token");
		pay(TestGame.SUBS_YEAR, "year-token");
		// Both subscriptions of the group are paid. The test expects buying the year one to
		// replace the month one, so that a restore reports only the year.
		purchase(TestGame.SUBS_YEAR);
		game.reports.clear();
		store.RestorePurchases();
		assertTrue(game.reports.contains(TestGame.SUBS_YEAR + " 2"));
		assertFalse(game.reports.contains(TestGame.SUBS_MONTH + " 2"));
	}

	@Test
	public void finishAcknowledgesAKeptPurchaseAndConsumesAConsumableOne() throws Exception {
		sell("k4.kept", "inapp");
		sell("k4.used", "inapp");
		pay("k4.kept", "k4-kept");
		pay("k4.used", "k4-used");
		// false keeps k4.kept and true consumes k4.used. await(() -> true) then runs the posted
		// responses before the restore is checked.
		store.FinishPurchase(purchase("k4.kept"), false);
		store.FinishPurchase(purchase("k4.used"), true);
		await(() -> true);
		game.reports.clear();
		store.RestorePurchases();
		assertTrue(game.reports.contains("k4.kept 2"));
		assertFalse(game.reports.contains("k4.used 2"));
	}

	@Test
	public void restoreReportsOwnedSubscriptionsAndItemsThenTheMarker() throws Exception {
		sell("k5.subscr", "subs");
		sell("k5.gems", "inapp");
		pay("k5.subscr", "k5-subscr");
		pay("k5.gems", "k5-gems");
		game.reports.clear();
		// Nothing is awaited here, so these reports must already be in place when RestorePurchases
		// returns. The subscription comes before the item, and the marker is last with a null
		// product id.
		KDNativeStore.Request marker = store.RestorePurchases();
		assertEquals(null, marker.GetProductID());
		assertEquals(2, marker.GetState());
		assertEquals("null 2", game.lastReport());
		assertTrue(game.reports.indexOf("k5.subscr 2") < game.reports.indexOf("k5.gems 2"));
		assertTrue(game.reports.contains("k5.subscr 2"));
	}

	@Test
	public void appLinkAndTitle() {
		// The link is built from the app's package name, com.g5e.game.
		assertEquals("http://play.google.com/store/apps/details?id=com.g5e.game", store.GetAppLink());
		assertEquals("Play Store", store.GetTitle());
		store.Close();
	}
}
