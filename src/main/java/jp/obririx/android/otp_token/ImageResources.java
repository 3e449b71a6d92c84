/*
 * Holds the drawable IDs for the wallpaper, the window and the ten digit images indexed 0 to 9;
 * every instance points at the same static digit array.
 */
package jp.obririx.android.otp_token;

public class ImageResources {
	final static int WALLPAPER_RES = R.drawable.a_wallpaper;
	final static int WINDOW_RES = R.drawable.a_window;
	final static int DIGIT_RES[] = {
		R.drawable.a_num_0,
		R.drawable.a_num_1,
		R.drawable.a_num_2,
		R.drawable.a_num_3,
		R.drawable.a_num_4,
		R.drawable.a_num_5,
		R.drawable.a_num_6,
		R.drawable.a_num_7,
		R.drawable.a_num_8,
		R.drawable.a_num_9,
	};

	int wallpaperId;
	int windowId;
	int[] digitIds;

	public ImageResources() {
		wallpaperId = WALLPAPER_RES;
		windowId = WINDOW_RES;
		digitIds = DIGIT_RES;
	}
}
