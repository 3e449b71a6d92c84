package jp.obririx.android.tech.utils;

import android.os.Bundle;

import jp.obririx.android.common.iab.IabActivity;
import jp.obririx.android.res.AppResources;

/**
 * An IabActivity that applies the application theme before its content is created.
 */
public class IabActivityWithTheme extends IabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(AppResources.Style.AppTheme);
		super.onCreate(savedInstanceState);
	}
}
