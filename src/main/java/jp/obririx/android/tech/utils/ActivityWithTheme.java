package jp.obririx.android.tech.utils;

import android.app.Activity;
import android.os.Bundle;

import jp.obririx.android.res.AppResources;

/**
 * An Activity that applies the application theme before its content is created.
 */
public class ActivityWithTheme extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(AppResources.Style.AppTheme);
		super.onCreate(savedInstanceState);
	}
}
