package jp.obririx.android.otp_token;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvevex.digipass.managers.VDS_ApplicationError;
import com.cyvevex.digipass.managers.VDS_ApplicationManager;

import java.util.Hashtable;

import jp.obririx.android.tech.utils.ActivityWithTheme;
import jp.obririx.android.tech.utils.DebugLog;

/**
 * Activates the token: the XFAD, XERC and alea that registration stored, with the activation
 * password that the server mailed, go to VDS_ApplicationManager.updateData over a VdsStorage.
 * The account's expiration date is checked first (KonamiOTPCheckExpirationDateActivity.MODE_ACTIVATE).
 */
public class KonamiOTPActivationActivity extends ActivityWithTheme {

	final static String TAG = "KonamiOTPActivationActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activation_layout);

		EditText editChs = (EditText) findViewById(R.id.edit_CHS);
		editChs.addTextChangedListener(new FormattingTextWatcher());

		Button button = (Button) findViewById(R.id.btn_activate);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				Intent intent = new Intent(KonamiOTPActivationActivity.this, KonamiOTPCheckExpirationDateActivity.class);
				intent.putExtra("nextstep", KonamiOTPCheckExpirationDateActivity.MODE_ACTIVATE);
				startActivityForResult(intent, KonamiOTPPreferenceActivity.REQUEST_CHECK_EXPIRATION);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == KonamiOTPPreferenceActivity.REQUEST_CHECK_EXPIRATION && resultCode == RESULT_OK) {
			activate();
		}
	}

	void activate() {
		EditText editChs = (EditText) findViewById(R.id.edit_CHS);
		// The watcher inserts hyphens for reading; the password itself has none.
		final String chs = editChs.getEditableText().toString().replace("-", "");

		final String xfad = OtpUtils.getStoredValue(this, "XFAD");
		final String xerc = OtpUtils.getStoredValue(this, "XERC");
		final String alea = OtpUtils.getStoredValue(this, "ALEA");
		if (xfad.length() == 0) {
			Toast.makeText(this, getString(R.string.errmsg_no_activating), Toast.LENGTH_LONG).show();
			return;
		}

		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getString(R.string.now_activating));
		progressDialog.show();

		new Thread(new Runnable() {
			@Override
			public void run() {
				Hashtable<String, String> data = new Hashtable<String, String>();
				data.put("xfad", xfad);
				if (xerc.length() > 0) {
					data.put("xerc", xerc);
				}
				data.put("alea", alea);
				data.put("chs", chs);
				// Empty: the token's PIN policy gives the PIN.
				data.put("PIN", "");

				VDS_ApplicationManager vdsManager = new VDS_ApplicationManager(new VdsStorage(KonamiOTPActivationActivity.this));
				final VDS_ApplicationError error = vdsManager.updateData(data);
				DebugLog.log(TAG, "updateData: " + error.getErrorCode());

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
						if (error.getErrorCode() == VDS_ApplicationError.NO_ERROR) {
							Toast.makeText(KonamiOTPActivationActivity.this, getString(R.string.activation_succeeded), Toast.LENGTH_LONG).show();
							finish();
						} else {
							Toast.makeText(KonamiOTPActivationActivity.this, getString(R.string.activation_failed), Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}).start();
	}
}
