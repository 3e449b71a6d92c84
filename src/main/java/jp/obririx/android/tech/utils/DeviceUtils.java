package jp.obririx.android.tech.utils;

import android.content.Context;
import android.provider.Settings;

public class DeviceUtils {

	/**
	 * The device's ANDROID_ID (16 hex characters), or null when the device has none.
	 */
	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
