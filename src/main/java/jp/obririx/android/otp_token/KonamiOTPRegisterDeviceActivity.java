/*
 * Screen where the user enters an ID, a password and a one-time password to register this device.
 * Pressing the register button hides the keyboard, generates an alea and calls registerDevice,
 * which sends the fields plus the alea to the ACTIVATE_SWT endpoint on a worker thread behind a
 * progress dialog. On OTP00000 it stores the ID, the returned XFAD and XERC values and the alea in
 * preferences, then shows a completion dialog that closes the screen. Any other code shows either
 * a dialog linking to the web account page or a toast; every dialog and toast is posted back
 * through runOnUiThread.
 */
package jp.obririx.android.otp_token;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Locale;

import jp.obririx.android.tech.utils.ActivityWithTheme;
import jp.obririx.android.tech.utils.DebugLog;
import jp.obririx.android.tech.utils.HttpUtils;

public class KonamiOTPRegisterDeviceActivity extends ActivityWithTheme {

	final static String TAG = "KonamiOTPRegisterDeviceActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.register_layout);

		setupRegisterButton();
	}

	void setupRegisterButton() {
		Button btnRegister = (Button) findViewById(R.id.btn_register);
		btnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Close key board
				InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMgr.hideSoftInputFromWindow(v.getWindowToken(), 0);

				// generate alea
				final String alea = OtpUtils.generateAlea();
				DebugLog.log(TAG, "Alea generated.");

				// register
				registerDevice(alea);
			}
		});
	}

	/**
	 * All three field values are read here on the UI thread, before the worker thread starts, so
	 * the thread never touches views.
	 */
	void registerDevice(final String alea) {
		final EditText editKonamiId = (EditText) findViewById(R.id.edit_konami_id);
		final EditText editPassword = (EditText) findViewById(R.id.edit_password);
		final EditText editOtp = (EditText) findViewById(R.id.edit_otp);

		final String konamiId = editKonamiId.getEditableText().toString();
		final String password = editPassword.getEditableText().toString();
		final String otp = editOtp.getEditableText().toString();

		final ProgressDialog progressDialog = new ProgressDialog(this);
		// Not cancelable, so the user cannot press register again until the request ends and a
		// UI-thread task dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getString(R.string.registering_device));
		progressDialog.show();

		new Thread(new Runnable() {
			public void run() {
				DebugLog.log(TAG, "Register a device...please wait.");

				// Adds a half-second pause before the request is sent.
				OtpUtils.sleepQuietly(500);

				final String responseCode;

				// Register the device with "ACTIVATE_SWT".
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("id_system", "kid");
				params.put("id_string", konamiId);
				params.put("id_password", password);
				params.put("otp_password", otp);
				params.put("os_type", ServiceConfig.OS_TYPE);
				params.put("mail_lang", Locale.getDefault().toString());
				params.put("alea", alea);
				// The request runs on this worker thread; parseResponse turns a null or empty body
				// into an empty response_code, which then falls to the failure branch.
				final String response_body = HttpUtils.request(ServiceConfig.SWT_BASE_URL + "ACTIVATE_SWT", params);
				DebugLog.log(TAG, "Response received.");

				HashMap<String, String> responseMap = OtpUtils.parseResponse(response_body);
				responseCode = responseMap.get("response_code");

				if (responseCode.equals("OTP00000")) {
					// All four values go into the shared "otp" preferences file, under konami_id,
					// XFAD, XERC and ALEA.
					OtpUtils.saveKonamiId(KonamiOTPRegisterDeviceActivity.this, konamiId);

					final String xfad = responseMap.get("xfad");
					final String xerc = responseMap.get("xerc");
					OtpUtils.saveStoredValue(KonamiOTPRegisterDeviceActivity.this, "XFAD", xfad);
					OtpUtils.saveStoredValue(KonamiOTPRegisterDeviceActivity.this, "XERC", xerc);

					OtpUtils.saveStoredValue(KonamiOTPRegisterDeviceActivity.this, "ALEA", alea);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The completion dialog's OK button finishes this activity.
							showRegistrationCompleted();
							progressDialog.dismiss();
						}
					});

				} else {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							progressDialog.dismiss();

							// These codes ask the user to update the account on the web.
							if (responseCode.equals("OTP40400") || responseCode.equals("OTP40401") || responseCode.equals("OTP40402")) {
								showRegistrationError(responseCode);

							} else {
								// The generic failure text is passed in as the default, and
								// describeResponseCode replaces it only for codes it knows.
								String responseMessage = KonamiOTPRegisterDeviceActivity.this.getString(R.string.registration_failed);
								responseMessage = OtpUtils.describeResponseCode(KonamiOTPRegisterDeviceActivity.this, responseCode, responseMessage);
								Toast.makeText(KonamiOTPRegisterDeviceActivity.this, responseMessage, Toast.LENGTH_LONG).show();
							}
							
						}
					});
				}
			}

		}).start();
	}

	void showRegistrationCompleted() {
		String responseMessage = getString(R.string.registration_completed_fullmsg);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(responseMessage).setIcon(R.drawable.ic_launcher)
				.setTitle(getString(R.string.registration_completed))
				.setCancelable(true)
				.setPositiveButton(getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								KonamiOTPRegisterDeviceActivity.this.finish();
							}
						});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * OTP40400 shows both messages joined by a newline, while OTP40401 and OTP40402 each show one;
	 * another code would give an empty message.
	 */
	void showRegistrationError(String responseCode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(KonamiOTPRegisterDeviceActivity.this);

		String message_needs_accept_tos = getString(R.string.require_birthday_update);
		String message_tos_needs_to_be_updated = getString(R.string.tos_updated);
		String message = "";

		if (responseCode.equals("OTP40400")) {
			message += message_tos_needs_to_be_updated + "\n" + message_needs_accept_tos;
		}

		if (responseCode.equals("OTP40401")) {
			message += message_needs_accept_tos;
		}
		if (responseCode.equals("OTP40402")) {
			message += message_tos_needs_to_be_updated;
		}

		builder.setMessage(message)
				.setTitle(getString(R.string.information))
				.setCancelable(true)
				.setPositiveButton(getString(R.string.open_mykonami),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {
								// Opens the configured home page in whatever app handles a view
								// intent, then closes the dialog without leaving this screen.
								String url = ServiceConfig.HOME_URL;
								Uri uri = Uri.parse(url);
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(intent);

								dialog.cancel();

							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();

	}
}
