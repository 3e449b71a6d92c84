/*
 * Builds the settings activity and checks how its buttons start from the stored state: with
 * billing setup succeeding and nothing registered, buying is enabled, activation is disabled and
 * the back button carries the back label.
 */
package jp.obririx.android.otp_token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KonamiOTPPreferenceActivityTest {

	@Test
	public void settingsScreenBindsItsButtonsFromTheStoredState() {
		KonamiOTPPreferenceActivity activity = Robolectric.buildActivity(KonamiOTPPreferenceActivity.class).setup().get();

		// billing setup succeeded; nothing registered, so no activation and "back"
		assertTrue(((Button) activity.findViewById(R.id.btn_buy)).isEnabled());
		// Activation needs a registered token, and none has been stored.
		assertFalse(((Button) activity.findViewById(R.id.btn_activate)).isEnabled());
		assertEquals(activity.getString(R.string.back), ((Button) activity.findViewById(R.id.btn_back_main)).getText().toString());
	}
}
