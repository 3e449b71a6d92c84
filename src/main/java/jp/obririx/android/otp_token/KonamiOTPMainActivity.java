package jp.obririx.android.otp_token;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvevex.digipass.managers.VDS_ApplicationError;
import com.cyvevex.digipass.managers.VDS_ApplicationManager;

import jp.obririx.android.tech.utils.ActivityWithTheme;

/**
 * The launcher: shows the one-time password of the activated token, digit by digit, with the time
 * left in its REFRESH_INTERVAL-second step.
 */
public class KonamiOTPMainActivity extends ActivityWithTheme {

	/** Digit views, left to right. */
	static final int DIGIT_VIEWS[] = {
		R.id.otp_digit_1, R.id.otp_digit_2, R.id.otp_digit_3, R.id.otp_digit_4,
		R.id.otp_digit_5, R.id.otp_digit_6, R.id.otp_digit_7, R.id.otp_digit_8,
	};

	TokenRecord record = new TokenRecord();
	final Handler handler = new Handler(Looper.getMainLooper());
	/** The time step the shown OTP belongs to. */
	long shownStep;
	AlertDialog dialog;

	final Runnable tick = new Runnable() {
		@Override
		public void run() {
			long now = System.currentTimeMillis() / 1000;
			if (now / ServiceConfig.REFRESH_INTERVAL != shownStep) {
				// その時間帯を過ぎたOTPは消す
				showOtp(null);
				return;
			}
			ProgressBar bar = (ProgressBar) findViewById(R.id.otp_remaintime_bar);
			bar.setProgress((int) (ServiceConfig.REFRESH_INTERVAL - now % ServiceConfig.REFRESH_INTERVAL));
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		record.holder = new ImageResources();
		getWindow().setBackgroundDrawableResource(record.holder.wallpaperId);
		findViewById(R.id.layout_otp_digits).setBackgroundResource(record.holder.windowId);
		((ProgressBar) findViewById(R.id.otp_remaintime_bar)).setMax(ServiceConfig.REFRESH_INTERVAL);

		findViewById(R.id.btn_generate_otp).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				generateOtp();
			}
		});
	}

	void generateOtp() {
		VDS_ApplicationManager vdsManager = new VDS_ApplicationManager(new VdsStorage(this));
		if (!vdsManager.isActivated()) {
			// 未アクティベートなら設定画面で登録・アクティベートする
			startActivity(new Intent(this, KonamiOTPPreferenceActivity.class));
			return;
		}
		long expiration = OtpUtils.getExpiration(this);
		if (OtpUtils.isExpired(expiration)) {
			Toast.makeText(this, getString(R.string.errmsg_otp_expired), Toast.LENGTH_LONG).show();
			return;
		}
		if (OtpUtils.isNearExpiration(expiration)) {
			String msg = String.format(getString(R.string.errmsg_otp_expired_soon), OtpUtils.daysUntil(expiration));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}

		// Empty PIN: the token's PIN policy gives it. Time step 0 is the current one.
		VDS_ApplicationError error = vdsManager.generateOtp("", 0);
		if (error.getErrorCode() != VDS_ApplicationError.NO_ERROR) {
			Toast.makeText(this, getString(R.string.failed_to_generate_otp), Toast.LENGTH_LONG).show();
			return;
		}
		shownStep = System.currentTimeMillis() / 1000 / ServiceConfig.REFRESH_INTERVAL;
		showOtp(error.getOutput().getMessage());
		handler.removeCallbacks(tick);
		tick.run();
	}

	/** Shows otp through the digit images, or clears the digits when otp is null. */
	void showOtp(String otp) {
		record.value = otp;
		record.enabled = otp != null;
		record.count = otp == null ? 0 : otp.length();
		for (int i = 0; i < DIGIT_VIEWS.length; i++) {
			ImageView digit = (ImageView) findViewById(DIGIT_VIEWS[i]);
			if (i < record.count) {
				digit.setImageResource(record.holder.digitIds[otp.charAt(i) - '0']);
				digit.setContentDescription(otp.substring(i, i + 1));
				digit.setVisibility(View.VISIBLE);
			} else {
				digit.setVisibility(record.enabled ? View.GONE : View.INVISIBLE);
			}
		}
		if (!record.enabled) {
			((ProgressBar) findViewById(R.id.otp_remaintime_bar)).setProgress(0);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mainmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_copy_otp:
			if (record.enabled) {
				ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.one_time_password), record.value));
				Toast.makeText(this, getString(R.string.copy_to_clipboard), Toast.LENGTH_SHORT).show();
			}
			return true;
		case R.id.menu_show_registered_info:
			dialog = KonamiOTPPreferenceActivity.showRegistrationInfo(this, new VDS_ApplicationManager(new VdsStorage(this)));
			return true;
		case R.id.menu_settings:
			startActivity(new Intent(this, KonamiOTPPreferenceActivity.class));
			return true;
		case R.id.menu_about:
			View layout = getLayoutInflater().inflate(R.layout.about_dialog_layout, null);
			((TextView) layout.findViewById(R.id.textView2)).setText(String.format(getString(R.string.app_ver), BuildConfig.VERSION_NAME));
			dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.about)).setView(layout)
					.setPositiveButton(getString(android.R.string.ok), null).create();
			dialog.show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(tick);
		if (dialog != null) {
			dialog.dismiss();
		}
	}
}
