/*
 * Groups fixed integer resource ids into nested classes by kind (styles, strings and drawables),
 * so code can refer to them as constants.
 */
package jp.obririx.android.res;

public final class AppResources {

	public static final class Style {
	    public static final int AppBaseTheme = 2131099648;
	    public static final int AppTheme = 2131099650;
	}
	
	public static final class StringRes {
	    public static final int app_name = 2131034129;
	}
	
	public static final class DrawableRes {
	    public static final int ic_launcher = 2130837526;
	}
}
