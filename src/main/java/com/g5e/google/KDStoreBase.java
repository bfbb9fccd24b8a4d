/*
 * Base class for Play Store billing providers. Construction runs a native billing check on the
 * bind intent's action and throws if it fails. It then reads optional config that can replace the
 * built-in RSA public key and fill the subscription groups. Subclasses share the context, the
 * intent, the key and the groups. They use the helpers here to turn billing response codes into
 * messages and native error codes, to find a product's subscription group, to guess a SKU type,
 * and to check purchase signatures with SHA1withRSA.
 */
package com.g5e.google;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class KDStoreBase implements KDNativeStore.Provider {
	public static final int
		// Responses for Play Store Android Billing
		BILLING_RESPONSE_RESULT_OK = 0,
		BILLING_RESPONSE_RESULT_USER_CANCELED = 1,
		BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3,
		BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4,
		BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5,
		BILLING_RESPONSE_RESULT_ERROR = 6,
		BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7,
		BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8,
		BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;

	public KDStoreBase(KDNativeStore.Context context) throws JSONException {
		m_Context = context;

		// Check that the billing service is available
		m_ServiceIntent.setPackage("com.android.vending");
		// The native check receives only the intent's action string, not the package set above. A
		// false result stops construction with a KDNativeError, so no provider object exists
		// without it.
		if (!ValidateBilling(m_ServiceIntent.getAction())) {
			throw new KDNativeError(27);
		}

		// Look for extra parameters
		JSONObject object = context.getConfig();
		if (object != null) {
			// optString keeps the built-in default key when the config has no RSA_KEY entry.
			m_PublicKey = object.optString("RSA_KEY", m_PublicKey);

			JSONArray groups = object.optJSONArray("SUBS_GROUPS");
			if (groups != null) {
				// SUBS_GROUPS must be an array of string arrays. For example, [["a","b"],["c"]]
				// yields two groups. A non-array entry makes getJSONArray throw a JSONException,
				// which escapes the constructor.
				for (int i = 0; i != groups.length(); ++i) {
					JSONArray array = groups.getJSONArray(i);
					ArrayList<String> group = new ArrayList<>();
					for (int j = 0; j != array.length(); ++j) {
						group.add(array.getString(j));
					}
					m_SubscriptionGroups.add(group);
				}
			}
		}
	}

	/*
	 * KDNativeStore.Provider methods
	 */

	@Override
	public String GetAppLink() {
		return "http://play.google.com/store/apps/details?id=" + m_Context.getNative().getActivity().getPackageName();
	}

	@Override
	public String GetTitle() {
		return "Play Store";
	}

	/**
	 * Null means success, so callers can test the result for null. Codes 1 to 4 get localized text
	 * through the context, while the rest get fixed English text. An unlisted code such as 12
	 * gives "Unknown error 12".
	 */
	protected String getResponseDesc(int responseCode) {
		switch (responseCode) {
		case BILLING_RESPONSE_RESULT_OK:
			return null;
		case BILLING_RESPONSE_RESULT_USER_CANCELED:
			return m_Context.getString("purchase_canceled");
		case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE:
			return m_Context.getString("service_offline");
		case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
			return m_Context.getString("purchase_denied");
		case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
			return m_Context.getString("service_unavailable");
		case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
			return "Invalid arguments provided to the API";
		case BILLING_RESPONSE_RESULT_ERROR:
			return "Fatal error during the API action";
		case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
			return "Failure to purchase since item is already owned";
		case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
			return "Failure to consume since item is not owned";
		default:
			return ("Unknown error " + responseCode);
		}
	}

	/*
	 * Maps a Play Store response code to a native error code
	 */

	protected int getResponseErr(int responseCode) {
		// Translates billing codes into the native error numbers. Any unlisted code passes through
		// unchanged, so 12 stays 12.
		switch (responseCode) {
		case BILLING_RESPONSE_RESULT_OK:
			return 0;
		case BILLING_RESPONSE_RESULT_USER_CANCELED:
			return 1;
		case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
			return 6;
		case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
			return 17;
		case BILLING_RESPONSE_RESULT_ERROR:
			return 28;
		case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
			return 27;
		case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
			return 24;
		case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
			return 33;
		case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE:
			return 36;
		default:
			return responseCode;
		}
	}

	/**
	 * Returns the first group, in list order, whose entries include the string by equals. Returns
	 * null when no group does, so callers must check for null.
	 */
	protected static ArrayList<String> findStringGroup(List<ArrayList<String>> src, String string) {
		for (ArrayList<String> array : src) {
			if (array.contains(string)) {
				return array;
			}
		}
		return null;
	}

	protected static String guessSkuType(String productIdentifier) {
		// This is a case-sensitive substring test. For example, "pack.subscr.month" gives "subs"
		// and "pack.coins" gives "inapp".
		return productIdentifier.contains(".subscr") ? "subs" : "inapp";
	}

	protected static void verifyPurchase(String publicKey, String signedData, String signature) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException {
		// Empty or null inputs are rejected before any decoding, so they always surface as a
		// SignatureException.
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(signature)) {
			throw new SignatureException("Purchase verification failed: missing data.");
		}

		PublicKey key = generatePublicKey(publicKey);
		verify(key, signedData, signature);
	}

	private static native boolean ValidateBilling(String id);

	private static PublicKey generatePublicKey(String encodedPublicKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
		// The key string is base64 of an X.509 SubjectPublicKeyInfo, which KeyFactory turns into
		// an RSA PublicKey.
		byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
		KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
		return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
	}

	private static void verify(PublicKey publicKey, String signedData, String signature) throws SignatureException, NoSuchAlgorithmException, InvalidKeyException {
		Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
		sig.initVerify(publicKey);
		// getBytes uses the platform default charset, which is UTF-8 on Android. The signature
		// itself is base64 and is decoded before the check.
		sig.update(signedData.getBytes());
		// A false verify result becomes an exception, so callers detect every failure through the
		// throws clause rather than a return value.
		if (!sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
			throw new SignatureException("Signature verification failed.");
		}
	}

	/**
	 * The constructor validates this intent's action string, and subclasses can reuse the intent
	 * as their bind request.
	 */
	final Intent m_ServiceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");

	final List<ArrayList<String>> m_SubscriptionGroups = new ArrayList<>();
	final KDNativeStore.Context m_Context;

	/**
	 * Built-in default key, which the constructor overwrites when the config supplies RSA_KEY.
	 * Subclasses pass it to verifyPurchase.
	 */
	protected String m_PublicKey =
		"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAiinHQVaxfdZDARaOmKRyAqI+" +
		"QOx1VMmpvD8uTf3+emI1rwp8XUVPStP3MgkN3uUD033b57OmonB7JfD8YDie9S22" +
		"17wdvtGfSIihzLvtjFi5e6rYGWaiThcTmlCeeKyruXDWvdH8Kst1etvb0ZY9fWhj" +
		"de1/gN+xUeVfsd8EgabBmUF7LRKjjxZ/PflC0tUW1uZ/yiubaPkwOabQGhEfckgn" +
		"DF4BIPK/iFlz1r9hde7vtZgD5zUlpVTaBg6ciZ2z+mAFUHvbWu2Qtvv4Pwwatve8" +
		"9g5l9eL7KxZaYNCd71uAnJExzV5XY7KeFr/oEcXitfU3KsFIyymhL6R0CJ4VMwID" +
		"AQAB";

	private static final String
		SIGNATURE_ALGORITHM = "SHA1withRSA",
		KEY_FACTORY_ALGORITHM = "RSA";
}
