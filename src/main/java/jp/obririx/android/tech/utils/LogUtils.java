package jp.obririx.android.tech.utils;

import android.util.Log;

public class LogUtils {

	public static void log(String tag, String message) {
		Log.i(tag, message);
	}
}
