/*
 * Launches the launcher activity in Robolectric against a local gate server, walks its visible
 * view tree and prints the label of each button and each non-empty text view. It then lays the
 * window out at 480 by 800, draws it into a bitmap and writes that as a PNG file.
 */
package jp.obririx.android.otp_token;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import swtgate.SwtGateServer;

/**
 * Not a test: the app's host. Starts the SWT gate stand-in, launches the launcher activity in
 * Robolectric, prints what the screen shows and writes target/screen.png.
 * Run: mvn -q test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

	@Test
	public void run() throws Exception {
		SwtGateServer gate = SwtGateServer.start(0, SwtGateServer.DEFAULT_DATA_FILE);
		ServiceConfig.SWT_BASE_URL = gate.baseUrl();
		// visible() attaches the window so that its decor view can be measured and drawn.
		KonamiOTPMainActivity main = Robolectric.buildActivity(KonamiOTPMainActivity.class).setup().visible().get();
		View root = main.getWindow().getDecorView();
		System.out.println("Screen: " + main.getClass().getSimpleName() + " (SWT gate at " + gate.baseUrl() + ")");
		print(root);
		// Exact specs force a 480 by 800 layout regardless of what the views ask for.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Picture: target/screen.png");
		gate.stop();
	}

	static void print(View view) {
		// Skips a hidden or gone view together with everything under it.
		if (view.getVisibility() != View.VISIBLE) return;
		// Buttons are tested first because a Button is also a TextView.
		if (view instanceof Button) {
			System.out.println("[" + ((Button) view).getText() + "]" + (view.isEnabled() ? "" : " (disabled)"));
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}
}
