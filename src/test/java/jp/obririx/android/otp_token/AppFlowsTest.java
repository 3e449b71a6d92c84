/*
 * Drives the app's activities under Robolectric through whole user flows against a local gate
 * server started fresh for each test. The flows covered are registration, the expiry check in each
 * mode, activation, OTP generation, buying extensions, and the settings and launcher menus. Each
 * test builds an activity, types into its fields, clicks, then follows the started intent into the
 * next activity, and hands results back by hand where the app starts an activity for a result.
 * Replies from worker threads are awaited through waitFor, which pumps the main looper. Helpers
 * register and activate tokens straight through the gate and the token library, so a test can
 * start from a chosen token state.
 */
package jp.obririx.android.otp_token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.cyvevex.digipass.managers.VDS_ApplicationManager;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.Callable;

import jp.obririx.android.common.iab.util.IabHelper;
import jp.obririx.android.tech.utils.HttpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import swtgate.SwtGateServer;

/**
 * The app's jobs, each from where a user starts it, against the SWT gate and billing stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class AppFlowsTest {

	/**
	 * Replaced before every test, so accounts, issued tokens, nonces and orders start again from
	 * the data file each time.
	 */
	SwtGateServer gate;
	Context context = RuntimeEnvironment.getApplication();

	@Before
	public void startGate() throws Exception {
		gate = SwtGateServer.start(0, SwtGateServer.DEFAULT_DATA_FILE);
		// Points the app's requests at this gate; it must be set before any activity posts.
		ServiceConfig.SWT_BASE_URL = gate.baseUrl();
	}

	@After
	public void stopGate() {
		gate.stop();
		// Clearing the paid flag also empties the billing helper's static inventory, so a purchase
		// made in one test cannot show up as pending in the next.
		IabHelper.setPaidForTest(false);
	}

	/** Runs the main looper until the condition holds: the activities answer from worker threads. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// 400 rounds of idle plus a 50 ms sleep give roughly 20 seconds before the wait fails.
		for (int i = 0; i < 400; i++) {
			// Runs the tasks that worker threads posted back to the main thread, so their
			// callbacks can change the state that the condition reads.
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** The latest dialog other than a progress dialog, or null. */
	static AlertDialog dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A progress dialog is also an AlertDialog, so without this filter a wait for a result
		// dialog would stop as soon as the busy indicator appeared.
		return dialog instanceof android.app.ProgressDialog ? null : dialog;
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	HashMap<String, String> post(String operation, String... keyValues) {
		HashMap<String, String> params = new HashMap<String, String>();
		// Arguments alternate key, value; an odd count would index past the end on the last key.
		for (int i = 0; i < keyValues.length; i += 2) params.put(keyValues[i], keyValues[i + 1]);
		return OtpUtils.parseResponse(HttpUtils.request(gate.baseUrl() + operation, params));
	}

	/** Registration as KonamiOTPRegisterDeviceActivity stores it. */
	void registered(String id, String password) {
		// Posts straight to the gate, which issues the account's token and a new mailed activation
		// password; the alea sent here must be the one stored below.
		HashMap<String, String> r = post("ACTIVATE_SWT", "id_string", id, "id_password", password, "alea", "a1b2c3d4e5");
		OtpUtils.saveKonamiId(context, id);
		OtpUtils.saveStoredValue(context, "XFAD", r.get("xfad"));
		OtpUtils.saveStoredValue(context, "XERC", r.get("xerc"));
		OtpUtils.saveStoredValue(context, "ALEA", "a1b2c3d4e5");
	}

	/** The registered token's data, as KonamiOTPActivationActivity hands it to updateData. */
	Hashtable<String, String> activationData(String password) {
		Hashtable<String, String> data = new Hashtable<String, String>();
		data.put("xfad", OtpUtils.getStoredValue(context, "XFAD"));
		data.put("xerc", OtpUtils.getStoredValue(context, "XERC"));
		// The gate derives the activation key from alea plus password, so this must match the alea
		// used at registration.
		data.put("alea", "a1b2c3d4e5");
		data.put("chs", password);
		// The token takes its PIN from its own data, so no PIN is typed.
		data.put("PIN", "");
		return data;
	}

	/** A wrong password that the registered token refuses: one in 256 still gives a key of odd parity. */
	String refusedPassword() {
		// Tries "0000000000000000", then "0000000000000001" and so on, each on a fresh in-memory
		// manager so that stored token data is never touched. The loop has no bound and ends at
		// the first password whose activation reports an error.
		for (int i = 0; ; i++) {
			String password = String.format("%016X", i);
			if (new VDS_ApplicationManager(new SwtGateServer.MemoryStorage()).updateData(activationData(password)).getErrorCode() != 0) return password;
		}
	}

	/** A registered token activated in VdsStorage, valid for the given days. */
	VDS_ApplicationManager activated(String id, String password, int days) {
		registered(id, password);
		// VdsStorage keeps the data in the app's context, so activities built later see this token
		// as activated.
		VDS_ApplicationManager manager = new VDS_ApplicationManager(new VdsStorage(context));
		assertEquals(0, manager.updateData(activationData(gate.mailedPassword(id))).getErrorCode());
		// Adds half a day (43200 s) to the whole days, so the expiry falls midway between day
		// boundaries; with days = 10 the launcher reports 10 days left.
		OtpUtils.saveExpiration(context, System.currentTimeMillis() / 1000 + days * 86400L + 43200);
		return manager;
	}

	/** Starts the check activity that the last activity started, fills it in and presses check. */
	KonamiOTPCheckExpirationDateActivity check(Activity from, int mode, String id, String password, String otp) throws Exception {
		Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
		assertEquals(KonamiOTPCheckExpirationDateActivity.class.getName(), intent.getComponent().getClassName());
		// Defaults to 0 when the extra is missing, which fails the check whenever a mode was
		// expected.
		assertEquals(mode, intent.getIntExtra("nextstep", 0));
		return check(intent, id, password, otp);
	}

	KonamiOTPCheckExpirationDateActivity check(Intent intent, String id, String password, String otp) throws Exception {
		final KonamiOTPCheckExpirationDateActivity check = Robolectric.buildActivity(KonamiOTPCheckExpirationDateActivity.class, intent).setup().get();
		type(check, R.id.edit_konami_id, id);
		type(check, R.id.edit_password, password);
		type(check, R.id.edit_otp, otp);
		// Clears any earlier toast so that the wait below ends only on what this click produced.
		ShadowToast.reset();
		check.findViewById(R.id.btn_check_expiration_date).performClick();
		// The check ends in one of three ways: it finishes with a result, stays open with a toast,
		// or shows a dialog.
		waitFor(() -> check.isFinishing() || toast() != null || dialog() != null);
		return check;
	}

	@Test
	public void registersThisDeviceThroughTheRegisterCheck() throws Exception {
		KonamiOTPPreferenceActivity settings = Robolectric.buildActivity(KonamiOTPPreferenceActivity.class).setup().get();
		settings.findViewById(R.id.btn_register).performClick();
		// alice's account passes the check without an OTP because no token has been issued to it
		// yet.
		KonamiOTPCheckExpirationDateActivity check = check(settings, KonamiOTPCheckExpirationDateActivity.MODE_REGISTER, "alice", "alice-pass", "");
		assertTrue(check.isFinishing());

		Intent next = Shadows.shadowOf(check).getNextStartedActivity();
		final KonamiOTPRegisterDeviceActivity register = Robolectric.buildActivity(KonamiOTPRegisterDeviceActivity.class, next).setup().get();
		type(register, R.id.edit_konami_id, "alice");
		type(register, R.id.edit_password, "alice-pass");
		register.findViewById(R.id.btn_register).performClick();
		waitFor(() -> dialog() != null);

		assertEquals("alice", OtpUtils.getKonamiId(context));
		// 56 bytes of static vector give 112 hex characters, 7 serial digits give 14 and the
		// 8-byte ciphered code gives 16, so 112 + 14 + 16 = 142.
		assertEquals(142, OtpUtils.getStoredValue(context, "XFAD").length());
		// "8" plus 32 ciphered bytes as 64 hex characters plus one check character comes to 66.
		assertTrue(OtpUtils.getStoredValue(context, "XERC").length() > 65);
		assertEquals(10, OtpUtils.getStoredValue(context, "ALEA").length());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertTrue(register.isFinishing());
	}

	@Test
	public void registrationErrorsShowTheToastOrTheAccountDialog() throws Exception {
		final KonamiOTPRegisterDeviceActivity register = Robolectric.buildActivity(KonamiOTPRegisterDeviceActivity.class).setup().get();
		type(register, R.id.edit_konami_id, "alice");
		type(register, R.id.edit_password, "wrong");
		register.findViewById(R.id.btn_register).performClick();
		waitFor(() -> toast() != null);
		assertEquals(context.getString(R.string.OTP40100), toast());
		// Nothing is stored after a refused registration, so the value read back is empty.
		assertEquals("", OtpUtils.getStoredValue(context, "XFAD"));

		// The same activity is reused; the gate's answer for dave leads to the terms dialog rather
		// than a toast.
		type(register, R.id.edit_konami_id, "dave");
		type(register, R.id.edit_password, "dave-pass");
		register.findViewById(R.id.btn_register).performClick();
		waitFor(() -> dialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.tos_updated), Shadows.shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		// The dialog's positive button opens the home page as a view intent.
		assertEquals(ServiceConfig.HOME_URL, Shadows.shadowOf(register).getNextStartedActivity().getDataString());
	}

	@Test
	public void checksTheExpirationDateInEachMode() throws Exception {
		Intent intent = new Intent(context, KonamiOTPCheckExpirationDateActivity.class);

		// extend, near expiry or expired: the item to buy goes back to the caller
		intent.putExtra("nextstep", KonamiOTPCheckExpirationDateActivity.MODE_EXTEND);
		KonamiOTPCheckExpirationDateActivity check;
		for (String id : new String[] { "alice", "carol" }) {
			// Reset on each pass so that the assertion below shows this run set the value.
			OtpUtils.cachedToken = null;
			check = check(intent, id, id + "-pass", "");
			assertEquals(Activity.RESULT_OK, Shadows.shadowOf(check).getResultCode());
			assertEquals(KonamiOTPCheckExpirationDateActivity.MODE_EXTEND, Shadows.shadowOf(check).getResultIntent().getIntExtra("nextstep", 0));
			assertEquals(ServiceConfig.INITIAL_SUBSCRIPTION_ACTION, OtpUtils.cachedToken);
			assertEquals(id, OtpUtils.cachedAlea);
		}

		// extend, far from it: no need
		check = check(intent, "bob", "bob-pass", "");
		// bob's expiry is far away, so no purchase is offered and the check cancels.
		assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(check).getResultCode());
		assertEquals(context.getString(R.string.errmsg_dont_need_to_extend), toast());

		// a wrong password stays open with the code's message
		check = check(intent, "bob", "wrong", "");
		// The activity stays open so the user can retry.
		assertFalse(check.isFinishing());
		assertEquals(context.getString(R.string.OTP40100), toast());

		// register, expired: the toast, and no registration
		intent.putExtra("nextstep", KonamiOTPCheckExpirationDateActivity.MODE_REGISTER);
		// Reusing the intent, putExtra replaces the mode. Because carol is expired, the gate
		// answers OTP80000 and the register activity is not started.
		check = check(intent, "carol", "carol-pass", "");
		assertEquals(context.getString(R.string.OTP80000), toast());
		assertEquals(null, Shadows.shadowOf(check).getNextStartedActivity());

		// activate, expired: still OK, with the toast
		intent.putExtra("nextstep", KonamiOTPCheckExpirationDateActivity.MODE_ACTIVATE);
		check = check(intent, "carol", "carol-pass", "");
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(check).getResultCode());
		assertEquals(context.getString(R.string.OTP80000), toast());

		// no mode
		check = check(new Intent(context, KonamiOTPCheckExpirationDateActivity.class), "bob", "bob-pass", "");
		// With no mode, the check stores the gate's expiry. bob's expiry lies more than 300 days
		// ahead.
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(check).getResultCode());
		assertTrue(OtpUtils.getExpiration(context) > System.currentTimeMillis() / 1000 + 300 * 86400L);
	}

	/** Activation from the settings screen, through the activate check; the result goes back as the framework would. */
	void activateWith(KonamiOTPPreferenceActivity settings, String password) throws Exception {
		settings.findViewById(R.id.btn_activate).performClick();
		Intent intent = Shadows.shadowOf(settings).getNextStartedActivity();
		final KonamiOTPActivationActivity activation = Robolectric.buildActivity(KonamiOTPActivationActivity.class, intent).setup().get();
		type(activation, R.id.edit_CHS, password.toLowerCase());
		activation.findViewById(R.id.btn_activate).performClick();
		// Peeking leaves the request in place; receiveResult below needs this same intent to route
		// the check's result back to the activation activity.
		Intent checkIntent = Shadows.shadowOf(activation).peekNextStartedActivityForResult().intent;
		KonamiOTPCheckExpirationDateActivity check = check(activation, KonamiOTPCheckExpirationDateActivity.MODE_ACTIVATE, "bob", "bob-pass", "");
		// Drops the check's own toast so that the wait sees only the activation's outcome.
		ShadowToast.reset();
		Shadows.shadowOf(activation).receiveResult(checkIntent, Shadows.shadowOf(check).getResultCode(), Shadows.shadowOf(check).getResultIntent());
		waitFor(() -> toast() != null);
	}

	@Test
	public void activatesTheTokenAndTheLauncherShowsItsOtp() throws Exception {
		registered("bob", "bob-pass");
		KonamiOTPPreferenceActivity settings = Robolectric.buildActivity(KonamiOTPPreferenceActivity.class).setup().get();
		assertTrue(settings.findViewById(R.id.btn_activate).isEnabled());

		// An activation that is refused must leave no activated token behind in VdsStorage.
		activateWith(settings, refusedPassword());
		assertEquals(context.getString(R.string.activation_failed), toast());
		assertFalse(new VDS_ApplicationManager(new VdsStorage(context)).isActivated());

		// the mailed password, typed in lower case: the field formats it
		activateWith(settings, gate.mailedPassword("bob"));
		assertEquals(context.getString(R.string.activation_succeeded), toast());
		assertTrue(new VDS_ApplicationManager(new VdsStorage(context)).isActivated());

		// A new launcher reads the now-activated token when it is created.
		KonamiOTPMainActivity main = Robolectric.buildActivity(KonamiOTPMainActivity.class).setup().get();
		main.findViewById(R.id.btn_generate_otp).performClick();
		StringBuilder otp = new StringBuilder();
		// Only the shown digit views hold digits; the token gives eight, as set in its static
		// vector.
		for (int id : KonamiOTPMainActivity.DIGIT_VIEWS) {
			if (main.findViewById(id).isShown()) otp.append(main.findViewById(id).getContentDescription());
		}
		assertEquals(8, otp.length());
		// The first accepted OTP marks the account's token confirmed at the gate.
		assertEquals("OTP00000", post("VALIDATE_SWT", "id_string", "bob", "id_password", "bob-pass", "otp_password", otp.toString()).get("response_code"));
		// Once the token is confirmed, an empty OTP no longer passes, so the same call now fails.
		assertEquals("OTP40100", post("VALIDATE_SWT", "id_string", "bob", "id_password", "bob-pass", "otp_password", "").get("response_code"));
	}

	@Test
	public void buysAnExtensionOnlyWhenPaid() throws Exception {
		final KonamiOTPPreferenceActivity settings = Robolectric.buildActivity(KonamiOTPPreferenceActivity.class).setup().get();
		final android.widget.Button buy = (android.widget.Button) settings.findViewById(R.id.btn_buy);
		// Round 0 is unpaid and round 1 is paid, on the same activity and button.
		for (int round = 0; round < 2; round++) {
			final boolean paid = round == 1;
			IabHelper.setPaidForTest(paid);
			ShadowToast.reset();
			buy.performClick();
			// Taken before check() consumes the started activity, for use in receiveResult.
			Intent checkIntent = Shadows.shadowOf(settings).peekNextStartedActivityForResult().intent;
			// expired: the check stores no date, and the stand-in takes only the item it named
			KonamiOTPCheckExpirationDateActivity check = check(settings, KonamiOTPCheckExpirationDateActivity.MODE_EXTEND, "carol", "carol-pass", "");
			Shadows.shadowOf(settings).receiveResult(checkIntent, Shadows.shadowOf(check).getResultCode(), Shadows.shadowOf(check).getResultIntent());
			// The button stays disabled while the purchase is under way.
			assertFalse(buy.isEnabled());
			// An unpaid round ends without a toast, so only the re-enabled button is waited for.
			waitFor(() -> buy.isEnabled() && (toast() != null || !paid));
			if (!paid) {
				// carol is expired and the check stores no date, so nothing was ever saved and the
				// stored expiry is still 0.
				assertEquals(0, OtpUtils.getExpiration(context));
			} else {
				assertEquals(context.getString(R.string.expiration_date_is_updated), toast());
				// The gate extends from the later of the old expiry and now by 365 days. carol's
				// old expiry is past, so the result is now plus 365 days, in seconds, within 5.
				assertEquals(System.currentTimeMillis() / 1000 + 365 * 86400L, OtpUtils.getExpiration(context), 5);
			}
		}
	}

	@Test
	public void showsRegistrationInformationAndHelp() throws Exception {
		KonamiOTPPreferenceActivity settings = Robolectric.buildActivity(KonamiOTPPreferenceActivity.class).setup().get();
		settings.findViewById(R.id.btn_show_info).performClick();
		String message = Shadows.shadowOf(dialog()).getMessage().toString();
		assertTrue(message.contains(context.getString(R.string.unregisterd)));
		assertTrue(message.contains(String.format(context.getString(R.string.serial_number), context.getString(R.string.none))));
		assertTrue(message.contains("---"));

		settings.findViewById(R.id.btn_show_help).performClick();
		Intent help = Shadows.shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals(ServiceConfig.HELP_BASE_URL, help.getDataString());

		// Activates bob's token in VdsStorage and keeps its serial for the assertion below.
		String serial = activated("bob", "bob-pass", 400).getSerial();
		// A new settings activity is needed because the info it shows is read from state at
		// creation.
		settings = Robolectric.buildActivity(KonamiOTPPreferenceActivity.class).setup().get();
		settings.findViewById(R.id.btn_show_info).performClick();
		message = Shadows.shadowOf(dialog()).getMessage().toString();
		assertTrue(message.contains(context.getString(R.string.registerd)));
		assertTrue(message.contains(String.format(context.getString(R.string.serial_number), serial)));
		assertFalse(message.contains("---"));
	}

	@Test
	public void launcherRefusesOrWarnsByTheTokensState() throws Exception {
		KonamiOTPMainActivity main = Robolectric.buildActivity(KonamiOTPMainActivity.class).setup().get();
		main.findViewById(R.id.btn_generate_otp).performClick();
		// With no activated token, generating an OTP sends the user to settings instead.
		assertEquals(KonamiOTPPreferenceActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		activated("alice", "alice-pass", 10);
		main.findViewById(R.id.btn_generate_otp).performClick();
		assertEquals(String.format(context.getString(R.string.errmsg_otp_expired_soon), 10), toast());
		// A warning about near expiry still shows the OTP.
		assertTrue(main.findViewById(R.id.otp_digit_8).isShown());

		// Moves the stored expiry one minute into the past.
		OtpUtils.saveExpiration(context, System.currentTimeMillis() / 1000 - 60);
		// A new launcher is built so that it reads the changed expiry.
		main = Robolectric.buildActivity(KonamiOTPMainActivity.class).setup().get();
		main.findViewById(R.id.btn_generate_otp).performClick();
		assertEquals(context.getString(R.string.errmsg_otp_expired), toast());
		assertFalse(main.findViewById(R.id.otp_digit_1).isShown());
	}

	@Test
	public void launcherMenuDoesEachJob() throws Exception {
		activated("alice", "alice-pass", 100);
		KonamiOTPMainActivity main = Robolectric.buildActivity(KonamiOTPMainActivity.class).setup().get();
		main.findViewById(R.id.btn_generate_otp).performClick();

		assertTrue(Shadows.shadowOf(main).clickMenuItem(R.id.menu_copy_otp));
		android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copied text is the OTP the launcher last generated.
		assertEquals(main.record.value, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(8, main.record.value.length());

		Shadows.shadowOf(main).clickMenuItem(R.id.menu_show_registered_info);
		assertTrue(Shadows.shadowOf(dialog()).getMessage().toString().contains(context.getString(R.string.registerd)));

		Shadows.shadowOf(main).clickMenuItem(R.id.menu_about);
		android.widget.TextView version = (android.widget.TextView) dialog().findViewById(R.id.textView2);
		assertEquals(String.format(context.getString(R.string.app_ver), BuildConfig.VERSION_NAME), version.getText().toString());

		Shadows.shadowOf(main).clickMenuItem(R.id.menu_settings);
		assertEquals(KonamiOTPPreferenceActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aPendingPurchaseIsSentAgainWithoutANewOne() throws Exception {
		final KonamiOTPPreferenceActivity settings = Robolectric.buildActivity(KonamiOTPPreferenceActivity.class).setup().get();
		// The gate returns the nonce in hex, but it compares the receipt's payload with the
		// decimal form, hence the radix-16 parse here and the decimal string below.
		long nonce = Long.parseLong(post("SET_NONCE", "id_string", "alice").get("nonce"), 16);
		// a purchase paid earlier, whose receipt never reached the server
		IabHelper.setPaidForTest(true);
		// A throwaway helper makes a paid purchase, which stays in the static inventory
		// unconsumed.
		new IabHelper(settings, "").launchPurchaseFlow(settings, ServiceConfig.INITIAL_SUBSCRIPTION_ACTION, 1, (result, purchase) -> { }, "" + nonce);
		// Cleared so that the app, finding no cached value, asks for the id in a dialog.
		OtpUtils.cachedAlea = "";

		settings.findViewById(R.id.btn_buy).performClick();
		// A pending purchase is resent instead of starting the check.
		assertEquals(null, Shadows.shadowOf(settings).getNextStartedActivity());
		// the id is asked for, then the receipt goes to the server
		((EditText) dialog().findViewById(R.id.edit_konami_id)).setText("alice");
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> toast() != null);
		assertEquals(context.getString(R.string.expiration_date_is_updated), toast());
		// The gate adds 365 days to alice's remaining time, so the new expiry passes the 370-day
		// bound.
		assertTrue(OtpUtils.getExpiration(context) > System.currentTimeMillis() / 1000 + 370 * 86400L);

		// consumed: the next purchase starts from the check again
		settings.findViewById(R.id.btn_buy).performClick();
		// The resent purchase was consumed, so the inventory is empty and buying starts over at
		// the check.
		assertEquals(KonamiOTPCheckExpirationDateActivity.class.getName(), Shadows.shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}
}
