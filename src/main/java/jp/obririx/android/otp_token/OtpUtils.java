/*
 * Static helpers around one private preferences file, "otp", which holds the expiration time as a
 * long and strings by key, including the saved ID. Besides reading and writing those values, it
 * makes random alea strings, parses "key=value&..." server responses, maps response codes to
 * message text, and compares expiration times. Times are in whole seconds since the epoch, taken
 * from the current time divided by 1000.
 */
package jp.obririx.android.otp_token;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.HashMap;

import jp.obririx.android.tech.utils.HashUtils;

public class OtpUtils {

	static final String PREFS_NAME = "otp";
	static final String KEY_EXPIRATION = "expiration";
	static final String KEY_KONAMI_ID = "konami_id";

	public static String cachedToken = "";
	public static String cachedAlea = "";

	public static long getExpiration(Context context) {
		// Mode 0 is Context.MODE_PRIVATE; an expiration that was never saved reads as 0, which
		// isExpired reports as expired.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		return prefs.getLong(KEY_EXPIRATION, 0);
	}

	public static String generateAlea() {
		// A random double is turned into a string, hashed, and cut to its first 10 characters, so
		// the digest must be at least that long.
		return HashUtils.digest("" + new SecureRandom().nextDouble()).substring(0, 10);
	}

	public static String getStoredValue(Context context, String key) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		// A missing key gives an empty string rather than null.
		return prefs.getString(key, "");
	}

	/**
	 * Skips the first character, then reads "key=value" pairs split on '&':
	 * "?response_code=OTP00000&xfad=ab" gives response_code and xfad. Pairs with no value are
	 * dropped, "a=b=c" keeps "b", and a repeated key keeps the last value. Null or an empty
	 * response gives only an empty response_code.
	 */
	public static HashMap<String, String> parseResponse(String response) {
		HashMap<String, String> responseMap = new HashMap<String, String>();

		if (response == null || response.length() == 0) {
			responseMap.put("response_code", "");
		} else {
			String[] list = response.substring(1).split("&");
			for (String pair : list) {
				// String.split drops trailing empty strings, so "key=" gives one element and is
				// skipped.
				String[] keyValue = pair.split("=");
				if (keyValue.length < 2) {
					continue;
				}

				String key = keyValue[0];
				String value = keyValue[1];
				// cut the value at a NUL character
				if (value.indexOf("\0") >= 0) {
					value = value.substring(0, value.indexOf("\0"));
				}
				responseMap.put(key, value);
			}
		}
		return responseMap;
	}

	public static void saveExpiration(Context context, long time) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(KEY_EXPIRATION, time);
		// commit writes synchronously on the calling thread, which here may be a worker thread.
		editor.commit();
	}

	public static void saveStoredValue(Context context, String key, String value) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public static boolean isExpired(long expiration) {
		long currentTime = Calendar.getInstance().getTime().getTime() / 1000;
		// Strictly greater, so a time equal to the expiration is not yet expired.
		return (currentTime - expiration) > 0;
	}

	public static void saveKonamiId(Context context, String konamiId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(KEY_KONAMI_ID, konamiId);
		editor.commit();
	}

	public static String getKonamiId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		return prefs.getString(KEY_KONAMI_ID, "");
	}

	/**
	 * Unknown codes return msgResCode unchanged, and OTP30080, OTP30081, OTP30030 and OTP30031
	 * share the OTP40100 text.
	 */
	public static String describeResponseCode(Context context, String resCode, String msgResCode) {
		String msg = msgResCode;
		if (resCode.equals("OTP00000")) {
			msg = context.getString(R.string.OTP00000);

		} else if (resCode.equals("OTP99999")) {
			msg = context.getString(R.string.OTP99999);

		} else if (resCode.equals("OTP80000")) {
			msg = context.getString(R.string.OTP80000);

		} else if (resCode.endsWith("OTP80100")) {
			msg = context.getString(R.string.OTP80100);

		} else if (resCode.endsWith("OTP80200")) {
			msg = context.getString(R.string.OTP80200);

		} else if (resCode.equals("OTP40100")) {
			msg = context.getString(R.string.OTP40100);

		} else if (resCode.equals("OTP40101")) {
			msg = context.getString(R.string.OTP40101);

		} else if (resCode.equals("OTP30110")) {
			msg = context.getString(R.string.OTP30110);

		} else if (resCode.equals("OTP30020")) {
			msg = context.getString(R.string.OTP30020);

		} else if (resCode.equals("OTP30021")) {
			msg = context.getString(R.string.OTP30021);

		} else if (resCode.equals("OTP30080")) {
			msg = context.getString(R.string.OTP40100);

		} else if (resCode.equals("OTP30081")) {
			msg = context.getString(R.string.OTP40100);

		} else if (resCode.equals("OTP30030")) {
			msg = context.getString(R.string.OTP40100);

		} else if (resCode.equals("OTP30031")) {
			msg = context.getString(R.string.OTP40100);
		}
		return msg;
	}

	public static boolean isNearExpiration(long expiration) {
		long currentTime = Calendar.getInstance().getTime().getTime() / 1000;
		// 31 days is 2,678,400 seconds; for expiration 10,000,000 this turns true once the time
		// passes 7,321,600, and stays true after expiry.
		return (currentTime - (expiration - 31 * 24 * 60 * 60)) > 0;
	}

	public static int daysUntil(long expiration) {
		long currentTime = Calendar.getInstance().getTime().getTime() / 1000;
		// Integer division truncates toward zero: 1.9 days left gives 1, less than a day past
		// gives 0, and longer past gives a negative count.
		return (int) ((expiration - currentTime) / (24 * 60 * 60));

	}

	public static void sleepQuietly(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
