/*
 * Drives in-app purchases through the Google Play billing service, which the constructor binds as
 * an AIDL interface. Every billing call runs on m_WorkQueue, a single-worker executor, so tasks
 * run one at a time in submission order and depend on m_Service, which onServiceConnected sets.
 * Callers get results by polling GetProduct or through m_Context.onRequestStateChanged. Purchase
 * flows come back through onActivityResult, keyed by request codes from generateRequestId.
 * Receipts stay in a private SharedPreferences file until they are consumed or released, so a
 * purchase survives a restart and is replayed on construction.
 */
package com.g5e.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.g5e.KDNativeContext;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.StrictPolicy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class KDStoreLegacy extends KDStoreBase implements KDNativeContext.OnResultListener, ServiceConnection {
	/**
	 * Request codes passed to startIntentSenderForResult fall in [FIRST, LAST), and
	 * onActivityResult ignores results whose code is outside this range.
	 */
	private static final int ACTIVITY_REQUEST_CODE_FIRST = 2222;
	private static final int ACTIVITY_REQUEST_CODE_LAST = 3333;
	/**
	 * Starts at LAST so that the first generateRequestId call wraps to FIRST; it is static, so all
	 * instances share it.
	 */
	private static int m_RequestSerialNo = ACTIVITY_REQUEST_CODE_LAST;
	/**
	 * Core size 0, max 1 and an unbounded queue give at most one worker thread, which ends after
	 * one idle second. Tasks run serially, so a blocking task (the service wait, a consume retry
	 * loop, the license check) delays every later one.
	 */
	final ExecutorService m_WorkQueue =
		new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	/**
	 * Maps a product id to the raw details bundle from the worker; a null value means a query is
	 * still pending. GetProduct moves entries into m_Products.
	 */
	final Map<String, Bundle> m_ProductRequests = new HashMap<String, Bundle>();
	/**
	 * A null value records a details list that could not be parsed, and it makes GetProduct throw
	 * error 24.
	 */
	final Map<String, ProductDetails> m_Products = new HashMap<String, ProductDetails>();
	final Map<Integer, PurchaseRequest> m_Requests = new HashMap<Integer, PurchaseRequest>();
	/**
	 * Keys are receipt JSON strings. A false value means the purchase was delivered but not
	 * finished; true means consumption was requested but has not completed.
	 */
	final SharedPreferences m_UnfinishedPurchases;
	private IInAppBillingService m_Service;

	public KDStoreLegacy(KDNativeStore.Context context_)
			throws JSONException {
		super(context_);
		m_UnfinishedPurchases = context_.getNative().
				getActivity().
				getSharedPreferences(getClass().getName() + ".unfinished", android.content.Context.MODE_PRIVATE);
		List<ResolveInfo> servInfos = context_.getNative().getActivity().getPackageManager().
				queryIntentServices(m_ServiceIntent, 0);
		// No installed service resolves m_ServiceIntent, so construction fails with error 27
		// instead of binding.
		if (servInfos == null || servInfos.isEmpty()) {
			throw new KDNativeError(27);
		}
		// m_Service stays null until onServiceConnected. The replay task below is queued first on
		// the serial queue, so later tasks start only after it has seen the service (or a
		// shutdown).
		context_.getNative().getActivity().bindService(m_ServiceIntent, this, android.content.Context.BIND_AUTO_CREATE);
		context_.getNative().onResultListeners.add(this);
		m_WorkQueue.execute(new Runnable() {
			@Override
			public void run() {
				// wait until the billing service is connected
				while (!m_WorkQueue.isShutdown() && m_Service == null)
					Thread.yield();
				// True entries resume consumption through FinishPurchase. False entries are
				// reported again as state 0 purchases so the caller can finish them. An entry that
				// fails to parse or replay is removed from the file.
				Set<String> unfinishedPurchases = m_UnfinishedPurchases.getAll().keySet();
				for (String receipt : unfinishedPurchases) {
					try {
						PurchaseRequest request = new PurchaseRequest(new JSONObject(receipt).getString("productId"));
						request.setPurchaseData(0, receipt, null);
						boolean finished = m_UnfinishedPurchases.getBoolean(receipt, false);
						if (finished)
							FinishPurchase(request, true);
						else
							context_.onRequestStateChanged(request);
					} catch (Throwable e) {
						e.printStackTrace();
						m_UnfinishedPurchases.edit().remove(receipt).commit();
					}
				}
			}
		});
	}

	@Override
	public KDNativeStore.Request BeginPurchase(final KDNativeStore.Product product_) {
		PurchaseRequest request;
		// The request is registered under its id before it is queued, so onActivityResult can find
		// it when the purchase activity returns.
		final int requestId = generateRequestId();
		m_Requests.put(requestId,
				request = new PurchaseRequest(product_.GetID()) {
					@Override
					public void run() {
						try {
							Bundle buyIntentBundle;
							ArrayList<String> subGroup = findStringGroup(m_SubscriptionGroups, product_.GetID());
							Bundle extraParams = null;
							// For a product in a subscription group, any owned subscriptions in
							// that group are passed as skusToReplace.
							if (subGroup != null) {
								ArrayList<String> skusToReplace = new ArrayList<String>();
								for (String elem :
										m_Service.getPurchases(6,
												m_Context.getNative().getActivity().getPackageName(), "subs", null).
												getStringArrayList("INAPP_PURCHASE_ITEM_LIST")) {
									if (subGroup.contains(elem))
										skusToReplace.add(elem);
								}
								(extraParams = new Bundle()).putStringArrayList("skusToReplace", skusToReplace);
							}
							// A product whose native JSON has no type counts as inapp and uses API
							// version 3. Any other type is bought as a subscription through API
							// version 6 with the extra params.
							if (((JSONObject) product_.GetNativeObject()).optString("type", "inapp").equals("inapp"))
								buyIntentBundle = m_Service.getBuyIntent(3,
										m_Context.getNative().getActivity().getPackageName(), product_.GetID(),
										"inapp", null);
							else
								buyIntentBundle = m_Service.getBuyIntentExtraParams(6,
										m_Context.getNative().getActivity().getPackageName(), product_.GetID(),
										"subs", null, extraParams);
							int responseCode = getResponseCodeFromBundle(buyIntentBundle);
							// On success the flow continues in onActivityResult with requestId as
							// the request code, so no state change is reported here.
							if (responseCode == BILLING_RESPONSE_RESULT_OK) {
								PendingIntent intent = buyIntentBundle.getParcelable("BUY_INTENT");
								m_Context.getNative().getActivity().startIntentSenderForResult(intent.getIntentSender(),
										requestId, new Intent(), 0, 0, 0);
								return;
							}
							setFailure(1, getResponseDesc(responseCode));
						} catch (Throwable e) {
							e.printStackTrace();
							setFailure(1, e.getLocalizedMessage());
						}
						m_Context.onRequestStateChanged(this);
					}
				});
		m_WorkQueue.execute(request);
		return request;
	}

	@Override
	public void Close() {
		// Shutdown ends the constructor's wait loop and any consume retry loops, since they poll
		// isShutdown.
		m_WorkQueue.shutdown();
		m_Context.getNative().onResultListeners.remove(this);
		m_Context.getNative().getActivity().unbindService(this);
	}

	@Override
	public void FinishPurchase(KDNativeStore.Request request_, boolean consume_) {
		// The receipt is null for requests without purchase data, such as failed ones or the
		// overall RestorePurchases result, and those calls do nothing.
		String iap_data = request_.GetReceipt();
		if (iap_data == null)
			return;
		// Without consumption the receipt is only forgotten, so it is not replayed on the next
		// start.
		if (!consume_) {
			m_UnfinishedPurchases.edit().remove(iap_data).commit();
			return;
		}
		try {
			// It is marked true before consuming, so a restart before consumption completes
			// resumes it in the constructor.
			m_UnfinishedPurchases.edit().putBoolean(iap_data, true).commit();
			ConsumePurchaseAsync(iap_data);
		} catch (Throwable e) {
			e.printStackTrace();
			throw new KDNativeError(18);
		}
	}

	@Override
	public KDNativeStore.Product GetProduct(String product_) {
		// Non-blocking. The first call for an id queues a query and throws error 5, and calls keep
		// throwing 5 while the query is pending. Example: call 1 stores null and queues; call 2
		// finds null and throws 5; call 3 finds the bundle, caches the product and returns it.
		if (!m_Products.containsKey(product_)) {
			Bundle details = m_ProductRequests.get(product_);
			if (details != null) {
				// Removing the bundle means a response error is thrown only once; the next call
				// starts a new query.
				m_ProductRequests.remove(product_);
				int responseCode = getResponseCodeFromBundle(details);
				int responseErr = getResponseErr(responseCode);
				if (responseErr != 0)
					throw new KDNativeError(responseErr);
				try {
					ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
					// Every entry is stored under the requested id, so when there are several
					// entries the last one wins.
					for (String s : list)
						m_Products.put(product_, new ProductDetails(new JSONObject(s)));
				} catch (Throwable e) {
					e.printStackTrace();
					m_Products.put(product_, null);
				}
			} else if (!m_ProductRequests.containsKey(product_)) {
				final ArrayList<String> skuList = new ArrayList<String>();
				skuList.add(product_);
				final Bundle querySkus = new Bundle();
				querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
				// The placeholder marks the query as pending, so repeated calls do not queue
				// duplicates.
				m_ProductRequests.put(product_, null);
				m_WorkQueue.execute(new Runnable() {
					@Override
					public void run() {
						try {
							Bundle skuDetails =
									m_Service.getSkuDetails(3,
											m_Context.getNative().getActivity().getPackageName(), "inapp", querySkus);
							// Tries inapp with API 3, then subs with API 6. If neither returns
							// details, RESPONSE_CODE becomes ITEM_UNAVAILABLE when inapp billing
							// is supported, or the isBillingSupported code otherwise.
							if (!areDetailsInBundle(skuDetails)) {
								skuDetails =
										m_Service.getSkuDetails(6,
												m_Context.getNative().getActivity().getPackageName(), "subs", querySkus);
								if (!areDetailsInBundle(skuDetails)) {
									int billingSupported = m_Service.isBillingSupported(3,
											m_Context.getNative().getActivity().getPackageName(), "inapp");
									skuDetails.putInt("RESPONSE_CODE", billingSupported == BILLING_RESPONSE_RESULT_OK ? BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE : billingSupported);
								}
							}
							m_ProductRequests.put(product_, skuDetails);
						} catch (Throwable e) {
							e.printStackTrace();
							// Dropping the placeholder lets the next GetProduct call retry the
							// query.
							m_ProductRequests.remove(product_);
						}
					}
				});
			}
			if (!m_Products.containsKey(product_))
				throw new KDNativeError(5);
		}
		KDNativeStore.Product detailsObj = m_Products.get(product_);
		if (detailsObj == null)
			throw new KDNativeError(24);
		return detailsObj;
	}

	@Override
	public KDNativeStore.Request RestorePurchases() {
		final int requestId = generateRequestId();
		// The null product id means this request only carries the overall result; each restored
		// purchase is reported as a separate request with state 2.
		PurchaseRequest request = new PurchaseRequest(null) {
			private int processPurchases(Bundle purchases) {
				int responseCode = getResponseCodeFromBundle(purchases);
				// Only response code 0 is processed. Entries not in purchaseState 0, or that fail
				// parsing or verifyPurchase, are skipped one by one without stopping the loop.
				if (responseCode == 0) {
					ArrayList<String> productIdList = purchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					ArrayList<String> receiptList = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signData = purchases.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

					int index = 0;
					while (index != receiptList.size()) {
						try {
							String productId = productIdList.get(index);
							String receipt = receiptList.get(index);
							String sign = signData.get(index);
							if (new JSONObject(receipt).optInt("purchaseState") == 0) {
								verifyPurchase(m_PublicKey, receipt, sign);
								PurchaseRequest purchase = new PurchaseRequest(productId);
								purchase.setPurchaseData(2, receipt, sign);
								m_Context.onRequestStateChanged(purchase);
							}
						} catch (Throwable e) {
							e.printStackTrace();
						}
						++index;
					}
				}
				return responseCode;
			}

			@Override
			public void run() {
				try {
					// Subscriptions are reported first, but their response code is discarded. Only
					// the inapp code decides the final state: 0 gives state 2 with no receipt, and
					// any other code gives state 1.
					processPurchases(m_Service.getPurchases(6,
							m_Context.getNative().getActivity().getPackageName(), "subs", null));
					int responseCode = processPurchases(m_Service.getPurchases(3,
							m_Context.getNative().getActivity().getPackageName(), "inapp", null));
					if (responseCode == 0)
						setFailure(2, null);
					else
						setFailure(1, getResponseDesc(responseCode));
					// For packages ending in .full, a blocking license check follows; it may
					// overwrite this request's state or report a separate unlock request.
					if (m_Context.getNative().getActivity().getPackageName().endsWith(".full"))
						CheckAppLicense(this);
				} catch (Throwable e) {
					e.printStackTrace();
					setFailure(1, e.getLocalizedMessage());
				}
				m_Context.onRequestStateChanged(this);
			}
		};
		m_Requests.put(requestId, request);
		m_WorkQueue.execute(request);
		return request;
	}

	@Override
	public void onActivityResult(int requestCode_, int resultCode_, Intent data_) {
		// A code with no registered request gets a new request whose product id is read from the
		// returned receipt, or is null if that read fails.
		if (requestCode_ >= ACTIVITY_REQUEST_CODE_FIRST && requestCode_ < ACTIVITY_REQUEST_CODE_LAST) {
			PurchaseRequest request;
			if (!m_Requests.containsKey(requestCode_)) {
				String productId = null;
				try {
					productId =
							(new JSONObject(data_.getStringExtra("INAPP_PURCHASE_DATA"))).getString("productId");
				} catch (Throwable ignored) {
				}
				m_Requests.put(requestCode_, new PurchaseRequest(productId));
			}
			request = m_Requests.get(requestCode_);
			String receipt, sign;
			int responseCode;
			try {
				// a cancelled activity is treated as a user cancellation
				if (resultCode_ != Activity.RESULT_CANCELED)
					responseCode = getResponseCodeFromBundle(data_.getExtras());
				else
					responseCode = 1;
				// Success needs both RESULT_OK and response code 0, and a missing RESPONSE_CODE
				// counts as 0. The receipt is saved as unfinished before it is reported, so it is
				// replayed if the app stops before FinishPurchase.
				if (resultCode_ == Activity.RESULT_OK && responseCode == 0) {
					receipt = data_.getStringExtra("INAPP_PURCHASE_DATA");
					sign = data_.getStringExtra("INAPP_DATA_SIGNATURE");
					verifyPurchase(m_PublicKey, receipt, sign);
					m_UnfinishedPurchases.edit().putBoolean(receipt, false).commit();
					request.setPurchaseData(0, receipt, sign);
				} else {
					// Response code 1, which includes a cancelled activity, becomes state 3; any
					// other code becomes state 1.
					if (responseCode == 1) {
						request.setFailure(3, getResponseDesc(responseCode));
					} else
						request.setFailure(1,
								getResponseDesc(responseCode));
				}
			} catch (Throwable e) {
				e.printStackTrace();
				request.setFailure(1, e.getLocalizedMessage());
			}
			m_Context.onRequestStateChanged(request);
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The worker thread reads this field: first in the constructor's wait loop, then in every
		// queued billing call.
		m_Service = IInAppBillingService.Stub.asInterface(service);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		m_Service = null;
	}

	/**
	 * Runs on the worker thread and blocks it until one of the license callbacks fires.
	 */
	private void CheckAppLicense(final PurchaseRequest request_)
			throws InterruptedException {
		LicenseCheckerCallback listener =
				new LicenseCheckerCallback() {
					@Override
					public synchronized void allow(int i) {
						// Only code 256 reports a new request with state 2, named with the package
						// name plus .unlock. Other codes only release the waiting thread.
						if (i == 256) {
							PurchaseRequest unlockRequest = new PurchaseRequest(m_Context.getNative().getActivity().getPackageName() + ".unlock");
							unlockRequest.setFailure(2, null);
							m_Context.onRequestStateChanged(unlockRequest);
						}
						notify();
					}

					@Override
					public synchronized void applicationError(int i) {
						// The error code is used directly as an index into this array.
						final String[] pszErrors =
								{
										"Unknown error", "Invalid package name", "Non-matching UID",
										"Not market-managed", "Check in-progress", "Invalid public key",
										"Missing permission"};
						request_.setFailure(1, pszErrors[i]);
						notify();
					}

					@Override
					public synchronized void dontAllow(int i) {
						// Code 561 gives the purchase_from_%s string with every %s replaced by
						// GetTitle(); any other code gives service_offline.
						request_.setFailure(1,
								(i == 561) ?
										m_Context.getString("purchase_from_%s").
												replaceAll("%s", GetTitle()) : m_Context.getString("service_offline"));
						notify();
					}
				};
		LicenseChecker checker =
				new LicenseChecker(m_Context.
						getNative().getActivity(), new StrictPolicy(), m_PublicKey);
		// block until one of the callback methods has been called
		synchronized (listener) {
			// The monitor is held while checkAccess runs, and wait releases it. A callback that
			// fires at once blocks until the wait starts, so its notify is not lost.
			checker.checkAccess(listener);
			listener.wait();
		}
		checker.onDestroy();
	}

	private void ConsumePurchaseAsync(final String receipt_)
			throws JSONException {
		JSONObject parsedReceipt = new JSONObject(receipt_);
		// Uses the token field and falls back to purchaseToken.
		final String token = parsedReceipt.optString("token", parsedReceipt.optString("purchaseToken"));
		m_WorkQueue.execute(new Runnable() {
			@Override
			public void run() {
				// retry until consumed or the queue is shut down
				while (!m_WorkQueue.isShutdown()) {
					int result = 0;
					try {
						result =
								m_Service.consumePurchase(3,
										m_Context.getNative().getActivity().getPackageName(), token);
						// OK and ITEM_NOT_OWNED both end the retry and drop the saved receipt,
						// since in either case nothing is left to consume.
						if (result == BILLING_RESPONSE_RESULT_OK || result == BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED) {
							m_UnfinishedPurchases.edit().remove(receipt_).commit();
							break;
						}
						// Other codes wait one second, then throw only so the description gets
						// logged, and the loop retries. Because the queue has one worker, later
						// tasks wait until this succeeds or Close shuts the queue down.
						Thread.sleep(1000);
						throw new Exception("Error consuming '" + receipt_ + "': " + getResponseDesc(result));
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Returns false for a null bundle, a missing DETAILS_LIST, or an empty one.
	 */
	private static boolean areDetailsInBundle(Bundle bundle_) {
		if (bundle_ == null)
			return false;
		ArrayList<String> details = bundle_.getStringArrayList("DETAILS_LIST");
		if (details == null)
			return false;
		return !details.isEmpty();
	}

	/**
	 * Cycles through FIRST to LAST-1. From the initial 3333 the first call returns 2222, then 2223
	 * and so on. After 3332 the next candidate, 3333, is not below LAST, so it wraps back to 2222,
	 * and LAST is never returned.
	 */
	private static int generateRequestId() {
		int requestId = m_RequestSerialNo + 1;
		m_RequestSerialNo = requestId < ACTIVITY_REQUEST_CODE_LAST ? requestId : ACTIVITY_REQUEST_CODE_FIRST;
		return m_RequestSerialNo;
	}

	/**
	 * A missing RESPONSE_CODE counts as 0, a Long value is narrowed to int, and any other type
	 * throws.
	 */
	private static int getResponseCodeFromBundle(Bundle bundle_) {
		Object code = bundle_.get("RESPONSE_CODE");
		if (code == null)
			return 0;
		if (code instanceof Integer)
			return (Integer) code;
		else if (code instanceof Long)
			return (int) (long) (Long) code;
		else
			throw new RuntimeException("Unexpected type for bundle response code: " +
					code.getClass().getName());
	}

	/**
	 * Wraps one parsed details object. Each getter reads its key with optString, so a missing key
	 * does not throw, and the reward amount is always 0.
	 */
	static class ProductDetails extends KDNativeStore.Product {
		final JSONObject details;

		ProductDetails(JSONObject details_) {
			details = details_;
		}

		@Override
		public String GetCurrencyCode() {
			return details.optString("price_currency_code");
		}

		@Override
		public String GetID() {
			return details.optString("productId");
		}

		@Override
		public String GetIconURL() {
			return details.optString("iconUrl");
		}

		@Override
		public String GetLocalizedDescription() {
			return details.optString("description");
		}

		@Override
		public String GetLocalizedPrice() {
			return details.optString("price");
		}

		@Override
		public String GetLocalizedTitle() {
			return details.optString("title");
		}

		@Override
		public Object GetNativeObject() {
			return details;
		}

		@Override
		public int GetRewardAmount() {
			return 0;
		}
	}

	/**
	 * State is -1 until setFailure or setPurchaseData runs. The accessors are synchronized because
	 * these setters run on the worker thread or in onActivityResult, while callers read from other
	 * threads.
	 */
	static class PurchaseRequest extends KDNativeStore.Request implements Runnable {
		final Bundle extras = new Bundle();
		final String productId;
		private String errorMessage;
		private int state = -1;

		PurchaseRequest(String productId_) {
			productId = productId_;
		}

		@Override
		public synchronized String GetLocalizedError() {
			return errorMessage;
		}

		@Override
		public Object GetNativeObject() {
			return extras;
		}

		@Override
		public synchronized String GetOrderID()
				throws JSONException {
			// Parses the stored receipt on each call, so it works only after setPurchaseData has
			// stored one.
			return new JSONObject(GetReceipt()).getString("orderId");
		}

		@Override
		public synchronized String GetProductID() {
			return productId;
		}

		@Override
		public synchronized String GetReceipt() {
			return extras.getString("INAPP_PURCHASE_DATA");
		}

		@Override
		public synchronized int GetState() {
			return state;
		}

		/**
		 * Empty here; BeginPurchase and RestorePurchases override it with the work they queue on
		 * m_WorkQueue.
		 */
		@Override
		public void run() {
		}

		/**
		 * Clears the receipt and signature, so a request never holds purchase data together with
		 * an error, and FinishPurchase ignores it afterwards.
		 */
		final synchronized void setFailure(int state_, String msg_) {
			state = state_;
			errorMessage = msg_;
			extras.remove("INAPP_PURCHASE_DATA");
			extras.remove("INAPP_DATA_SIGNATURE");
		}

		/**
		 * Stores the receipt and signature in extras, which GetNativeObject exposes, and clears
		 * any earlier error message.
		 */
		final synchronized void setPurchaseData(int state_, String receipt_, String sign_) {
			state = state_;
			errorMessage = null;
			extras.putString("INAPP_PURCHASE_DATA", receipt_);
			extras.putString("INAPP_DATA_SIGNATURE", sign_);
		}
	}
}
