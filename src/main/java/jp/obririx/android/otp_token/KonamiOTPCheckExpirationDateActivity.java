/*
 * Checks the expiration date for an account by sending the entered ID, password and one-time
 * password to the VALIDATE_SWT endpoint on a worker thread, then handles the answer on the UI
 * thread according to the mode read from the "nextstep" extra. A response of OTP00000 stores the
 * returned expiration through OtpUtils, converted from milliseconds to seconds. The codes
 * OTP40400, OTP40401 and OTP40402 open an information dialog. Any other code is handled by the
 * extend, register or activate branch. nextStep is set once in onCreate, and both onResume and the
 * response handler read it, so the launching intent fixes the whole flow.
 */
package jp.obririx.android.otp_token;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import jp.obririx.android.tech.utils.ActivityWithTheme;
import jp.obririx.android.tech.utils.DebugLog;
import jp.obririx.android.tech.utils.HttpUtils;

public class KonamiOTPCheckExpirationDateActivity extends ActivityWithTheme {
	
	private static final String TAG="KonamiOTPCheckExpirationDateActivity";
	
	/**
	 * These mode values travel as the "nextstep" extra in both directions: the caller sets one
	 * when it starts this activity, and MODE_EXTEND is put back into the result intent for the
	 * caller's onActivityResult.
	 */
	public static final int MODE_EXTEND   = 1;
	public static final int MODE_REGISTER = 2;
	public static final int MODE_ACTIVATE = 3;
	/**
	 * This is 0 when the extra is absent, which takes the default branch: RESULT_OK and finish
	 * after any response that is not an OTP404xx code.
	 */
	int nextStep ;
	
	void bindCheckButton() {
		Button button = (Button) this.findViewById(R.id.btn_check_expiration_date);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getSystemService(
					      INPUT_METHOD_SERVICE);
				// The keyboard is hidden before the check starts, so it does not stay open over
				// the progress dialog and toasts that follow.
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				
				checkExpirationDate();
			}
		});
				
	}
	
	/**
	 * The message is built by concatenation: OTP40400 gives the terms line, a newline, then the
	 * birthday line; OTP40401 gives only the birthday line; OTP40402 gives only the terms line.
	 * Any other code would leave the message empty, but the response handler calls this only for
	 * these three codes.
	 */
	void showErrorDialog(String responseCode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String s_updatebirthday = getString(R.string.require_birthday_update);
		String s_updatetos = getString(R.string.tos_updated);
		String message = "";
		if (responseCode.equals("OTP40400")) {
			message += s_updatetos +"\n"+ s_updatebirthday;
		}
		if (responseCode.equals("OTP40401")) {
			message += s_updatebirthday;
		}
		if (responseCode.equals("OTP40402")) {
			message += s_updatetos;
		}
		builder.setMessage(message)
		.setTitle(getString(R.string.information))
		.setCancelable(true)
		.setPositiveButton(getString(R.string.open_mykonami), new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int id) {
				   // The positive button opens ServiceConfig.HOME_URL in whatever app handles
				   // ACTION_VIEW, then closes the dialog.
				   Uri uri = Uri.parse(ServiceConfig.HOME_URL);
				   Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                   KonamiOTPCheckExpirationDateActivity.this.startActivity(intent);
				   dialog.cancel();
			   }
			})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				  dialog.cancel();
			 }
		});
	
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
		
	}
	
	
	void checkExpirationDate() {
		
		EditText edtId = (EditText) this.findViewById(R.id.edit_konami_id);
		// All three fields are read on the UI thread before the worker starts, and captured as
		// finals for the runnable, because the worker must not touch views.
		final String konamiId = edtId.getEditableText().toString();
		
		EditText edtPass = (EditText) this.findViewById(R.id.edit_password);
		final String password = edtPass.getEditableText().toString();
		
		EditText edtOtp = (EditText) this.findViewById(R.id.edit_otp);
		final String otp = edtOtp.getEditableText().toString();
		
		final ProgressDialog progressDialog = new ProgressDialog(this);
		// The dialog is not cancelable, so the user cannot start a second check until the UI
		// runnable dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getString(R.string.checking_expiration_date));
		progressDialog.show();
		
		new Thread(new Runnable() {

			@Override
			public void run() {
				
				OtpUtils.sleepQuietly(500);
				
				String url = ServiceConfig.SWT_BASE_URL +"VALIDATE_SWT";
				HashMap<String,String> parameterMap = new HashMap<String,String>();
				parameterMap.put("id_system", "kid");
				parameterMap.put("id_string", konamiId);
				parameterMap.put("id_password", password);
				parameterMap.put("otp_password", otp);
				parameterMap.put("os_type", "android/1.3.0");

				final String response = HttpUtils.request(url, parameterMap);
				DebugLog.log(TAG, ""+response);
				
				final HashMap<String, String> map = OtpUtils.parseResponse(response);
				final String responseCode = map.get("response_code");
				
				// expTime encodes the outcome. OTP00000 gives seconds, OTP80000 leaves 0, and any
				// other code gives -1. Example: an expiration_time of "90000" ms becomes 90.
				long expTime = 0;
				if ( responseCode.equals("OTP00000") ) {
					String expiration_time = map.get("expiration_time");
					// The server value is in milliseconds. It is stored in seconds, and
					// showRegistrationInfo multiplies it by 1000 again to build a Date.
					expTime = Long.parseLong(expiration_time)/1000;
					OtpUtils.saveExpiration(KonamiOTPCheckExpirationDateActivity.this,expTime);
				} else
				if ( responseCode.equals("OTP80000") ) {
				} else {
					// -1 is the only value that fails the expirationTime >= 0 checks below, so it
					// routes every branch to the error toast.
					expTime = -1;
				}
				
				final long expirationTime = expTime;
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The progress dialog is dismissed before any branch runs, including the
						// branches that keep the activity open.
						progressDialog.dismiss();
						if (responseCode.equals("OTP40400") || responseCode.equals("OTP40401") || responseCode.equals("OTP40402")) {
								showErrorDialog(responseCode);
						} else {
							Intent intent = new Intent();
							switch(nextStep) {
							case MODE_EXTEND:
							{
								if ( expirationTime >= 0 ) {
									// do/while(false) lets break skip the success path when the
									// date is not near expiration, while finish() after the loop
									// still runs in both cases.
									do {
										if (OtpUtils.isNearExpiration(expirationTime) == false ) {
											String msg = getString(R.string.errmsg_dont_need_to_extend);
											Toast.makeText(KonamiOTPCheckExpirationDateActivity.this, msg, Toast.LENGTH_LONG).show();
											setResult(RESULT_CANCELED);
											break;
										}
										String itemId = map.get("id_item");
										// These static OtpUtils fields hand data to the caller:
										// onNextStepResult uses cachedToken (id_item) as the SKU,
										// and extendWithNonce uses cachedAlea as the ID.
										OtpUtils.cachedAlea = konamiId;
										OtpUtils.cachedToken= itemId;
										DebugLog.log(TAG,"item_id="+ itemId);
										intent.putExtra("nextstep", MODE_EXTEND);
										setResult(RESULT_OK, intent);
									}while(false);
									finish();
								} else {
							    	// An unrecognised code shows its description and leaves the
							    	// activity open, so the user can correct the input and press
							    	// the button again.
							    	String msg_err = OtpUtils.describeResponseCode(KonamiOTPCheckExpirationDateActivity.this,responseCode, getString(R.string.general_error));
									Toast.makeText(KonamiOTPCheckExpirationDateActivity.this, msg_err, Toast.LENGTH_LONG).show();
								}
							}
							break;
						case MODE_REGISTER:
							do {
								if (expirationTime >= 0) {
									// 有効期限切れ
									if (OtpUtils.isExpired(expirationTime) || responseCode.equals("OTP80000") ) {
										String msg = getString(R.string.OTP80000);
										Toast.makeText(KonamiOTPCheckExpirationDateActivity.this, msg, Toast.LENGTH_LONG).show();
										finish();
										break;
									}
									
									Intent activity = new Intent(KonamiOTPCheckExpirationDateActivity.this,KonamiOTPRegisterDeviceActivity.class);
									startActivity(activity);
									finish();
								} else {
									// 有効期限取得エラー
							    	String msg_err = OtpUtils.describeResponseCode(KonamiOTPCheckExpirationDateActivity.this,responseCode, getString(R.string.general_error));
									Toast.makeText(KonamiOTPCheckExpirationDateActivity.this, msg_err, Toast.LENGTH_LONG).show();
								}
							}while(false);
							break;
						case MODE_ACTIVATE:
							{
								if ( expirationTime >= 0 ) {
									// 有効期限切れ
									if (OtpUtils.isExpired(expirationTime) || responseCode.equals("OTP80000") ) {
										String msg = getString(R.string.OTP80000);
										Toast.makeText(KonamiOTPCheckExpirationDateActivity.this, msg, Toast.LENGTH_LONG)
												.show();
									}
									setResult(RESULT_OK, intent);
									finish();
								} else {
							    	String msg_err = OtpUtils.describeResponseCode(KonamiOTPCheckExpirationDateActivity.this,responseCode, getString(R.string.general_error));
									Toast.makeText(KonamiOTPCheckExpirationDateActivity.this, msg_err, Toast.LENGTH_LONG).show();
								}
							}
							break;
						default:
							// Reached for mode 0 or any other value not listed above.
							setResult(RESULT_OK, intent);
							finish();
							break;
						}
						}
					}
				});
			}// run
		}).start();
	}
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.check_expiration_date_layout);
		
		nextStep = this.getIntent().getIntExtra("nextstep", 0);
		bindCheckButton();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Only MODE_EXTEND shows the legal notice. It is parsed as HTML, and LinkMovementMethod
		// makes its links respond to taps.
		switch(nextStep) {
		case MODE_EXTEND: {
			TextView txt = (TextView) this.findViewById(R.id.txt_tokusho);
			txt.setText(Html.fromHtml(getString(R.string.legalnotice)));
			txt.setMovementMethod(LinkMovementMethod.getInstance());
		}
		break;
		default:
			break;
		}
	}
}
