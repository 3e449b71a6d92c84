package jp.obririx.android.tech.utils;

import android.util.Log;

/**
 * Debug output, written only in debug builds.
 */
public class DebugLog {

	public static void log(String tag, String message) {
		if (jp.obririx.android.otp_token.BuildConfig.DEBUG) {
			Log.d(tag, message);
		}
	}
}
