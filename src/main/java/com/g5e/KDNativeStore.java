package com.g5e;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * The store as the game sees it: the game hands a provider its Context,
 * calls the provider's methods and hears back through onRequestStateChanged
 */

public class KDNativeStore {
	public interface Context {
		JSONObject getConfig();

		KDNativeContext getNative();

		String getString(String name);

		void onRequestStateChanged(Request request);
	}

	public interface Provider {
		Request BeginPurchase(Product product);

		void Close();

		void FinishPurchase(Request request, boolean consumePurchase);

		Product GetProduct(String productIdentifier);

		Request RestorePurchases();

		String GetAppLink();

		String GetTitle();
	}

	public static abstract class Product {
		public abstract String GetCurrencyCode();

		public abstract String GetID();

		public abstract String GetIconURL();

		public abstract String GetLocalizedDescription();

		public abstract String GetLocalizedPrice();

		public abstract String GetLocalizedTitle();

		public abstract Object GetNativeObject();

		public abstract int GetRewardAmount();
	}

	/*
	 * State: -1 in progress, 0 purchased, 1 failed, 2 restored, 3 cancelled
	 */

	public static abstract class Request {
		public abstract String GetLocalizedError();

		public abstract Object GetNativeObject();

		public abstract String GetOrderID() throws JSONException;

		public abstract String GetProductID();

		public abstract String GetReceipt();

		public abstract int GetState();
	}
}
