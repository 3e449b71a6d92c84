/*
 * Settings screen that renews the expiration date through in-app purchases and also opens
 * registration, activation, registration info and help. startPurchase queries the inventory. An
 * owned initial or renew purchase goes to ensureIdThenRenew, which takes the ID from
 * OtpUtils.cachedAlea or asks for it in a dialog. registerReceipt then posts the receipt and
 * signature to REGISTER_SWT_VALIDATE, stores the new expiration and consumes the purchase. When
 * neither SKU has details, KonamiOTPCheckExpirationDateActivity runs in MODE_EXTEND and caches the
 * ID and SKU. extendWithNonce then fetches a SET_NONCE value and launches the purchase with it as
 * the payload, so that purchase reaches ensureIdThenRenew as well.
 */
package jp.obririx.android.otp_token;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvevex.digipass.managers.VDS_ApplicationError;
import com.cyvevex.digipass.managers.VDS_ApplicationManager;

import java.util.Date;
import java.util.HashMap;

import jp.obririx.android.common.iab.IabActivity;
import jp.obririx.android.common.iab.util.IabHelper;
import jp.obririx.android.common.iab.util.IabResult;
import jp.obririx.android.common.iab.util.Inventory;
import jp.obririx.android.common.iab.util.Purchase;
import jp.obririx.android.common.iab.util.SkuDetails;
import jp.obririx.android.tech.utils.DebugLog;
import jp.obririx.android.tech.utils.HttpUtils;
import jp.obririx.android.tech.utils.IabActivityWithTheme;

public class KonamiOTPPreferenceActivity extends IabActivityWithTheme {
	
	static final String TAG="PreferenceActivity";
	
	final static String HELP_URL_EN = "file:///android_asset/help/en/index.html"; 
	final static String HELP_URL_JA = "file:///android_asset/help/ja/index.html";

	
	/**
	 * 有効期限確認アクティビティ開始時に指定するコード
	 */
	static final int REQUEST_CHECK_EXPIRATION = 1;
    /**
     * VDS ApplicationManager object.
     */
    private VDS_ApplicationManager vdsManager;
    
    /**
     * VDS storage object.
     */
    private VdsStorage vdsStorage;
    
    /**
     * Holds whichever dialog was shown last, the auth dialog or the registration info dialog. The
     * auth click handler finds the ID field through it, and onDestroy dismisses it.
     */
    private AlertDialog dialog;

    private void extendExpirationDate(String SKU, long nonce) {
		// A negative nonce means fetchNonce got no OTP00000, so the purchase is not started and a
		// general error toast is shown instead.
		if (nonce>=0 ) {
			// The nonce is passed as a decimal string even though the server sent hex: "ff" was
			// parsed to 255, so the payload is "255".
			String payload = "" + nonce;
			launchPurchase(SKU,new jp.obririx.android.common.iab.IabActivity.PurchaseFinishedListener() {

				@Override
				public void onPurchaseFinished(IabResult result, Purchase purchase) {
					// Only a successful purchase goes on to server registration; a failed result
					// does nothing further here.
					if ( result.isSuccess() ) {	
						DebugLog.log("PreferenceActivity", purchase.getReceipt());
						final String receipt = purchase.getReceipt();
						final String signature = purchase.getSignature();
						ensureIdThenRenew(receipt,signature,purchase);
					}
				}
			},payload);
		}
		else {
	    	Toast.makeText(KonamiOTPPreferenceActivity.this, getString(R.string.general_error), Toast.LENGTH_LONG).show();
		}
    }
    
    
    
    // Konami IDが保持されていればそのまま更新する。
    // 保持されていなければ、Konami IDの入力をダイアログで促す。
	private void ensureIdThenRenew(final String receipt, final String signature, final Purchase purchase) {
		// A non-empty cachedAlea, set by the MODE_EXTEND check or an earlier dialog, skips the
		// prompt.
		if ( OtpUtils.cachedAlea.length() > 0) {
			registerReceipt(receipt, signature,purchase);
		} else {
			
			showAuthDialog(getString(R.string.dlg_title_extend_expiration_date), getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// this.dialog is the dialog that showAuthDialog has just created, so the
						// ID field is looked up in it rather than in the activity layout.
						EditText editId = (EditText) KonamiOTPPreferenceActivity.this.dialog.findViewById(R.id.edit_konami_id);
						OtpUtils.cachedAlea = editId.getEditableText().toString();
						registerReceipt(receipt, signature, purchase);
					}
				}
			);
		}
	}
    
    /**
     * レシートを添えてサーバにSWTの更新を依頼する。
     * 成功すれば有効期限を記録し、clientではレシートを捨てる。
     */
    private void registerReceipt(final String receipt, final String signature,final Purchase purchase) {
		final String url = ServiceConfig.SWT_BASE_URL+"REGISTER_SWT_VALIDATE";
	
		final ProgressDialog progressDialog = new ProgressDialog(KonamiOTPPreferenceActivity.this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getString(R.string.renewing_expiration_date));
		progressDialog.show();
		
		new Thread(new Runnable() {
			@Override
			public void run() {

				OtpUtils.sleepQuietly(500);
				// The ID is read on the worker right before the request. It is cleared after the
				// response whatever the outcome, so a later renewal prompts for it again unless
				// another step refills it.
				final String konamiId = OtpUtils.cachedAlea;

				HashMap<String,String> parameterMap = new HashMap<String,String>();
				parameterMap.put("id_system", "kid");
				parameterMap.put("id_string", konamiId);
				parameterMap.put("os_type", "android/1.3.0");
				parameterMap.put("receipt", receipt);
				parameterMap.put("signature", signature);

				final String response = HttpUtils.request(url, parameterMap);
				DebugLog.log(TAG, ""+response);
				final HashMap<String, String> map = OtpUtils.parseResponse(response);
				final String responseCode = map.get("response_code");
				
				// 一応捨てる
				OtpUtils.cachedAlea = "";

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						long expTime = 0;
						// This runs on the UI thread because saving values, consuming the purchase
						// and showing toasts all use the activity.
						if ( responseCode.equals("OTP00000") ) {
						
							// On success the stored receipt and signature are blanked first. The
							// new expiration is then saved in seconds (milliseconds / 1000, as in
							// the check activity).
							OtpUtils.saveStoredValue(KonamiOTPPreferenceActivity.this, "receipt", "");
							OtpUtils.saveStoredValue(KonamiOTPPreferenceActivity.this, "signature", "");
							
							// 有効期限が更新された
							String expiration_time = map.get("expiration_time");
							expTime = Long.parseLong(expiration_time)/1000;
							OtpUtils.saveExpiration(KonamiOTPPreferenceActivity.this,expTime);
							
							// The purchase is consumed only after the server has accepted the
							// receipt. The "updated" toast appears in the consume callback, after
							// consumption finishes.
							consumePurchase(purchase,
									new jp.obririx.android.common.iab.IabActivity.ConsumeFinishedListener() {

										@Override
										public void onConsumeFinished(Purchase consumed, IabResult result) {
											String s_updated = getString(R.string.expiration_date_is_updated);
											Toast.makeText(KonamiOTPPreferenceActivity.this, s_updated, Toast.LENGTH_LONG).show();
										}});
						} else {
					    	String msg_err = OtpUtils.describeResponseCode(KonamiOTPPreferenceActivity.this,responseCode, getString(R.string.general_error));
							Toast.makeText(KonamiOTPPreferenceActivity.this, msg_err, Toast.LENGTH_LONG).show();
						}
						// The progress dialog is dismissed after both branches, so a failed
						// renewal also releases the screen.
						progressDialog.dismiss();
						return;
					}
				});
			}
		}).start();
	
	}



	/**
     * 指定したKONAMIIDから認証に用いるnonceを取得する
     * @param konamiId KONAMI ID
     * @return long 64bit nonce
     */
    long fetchNonce(String konamiId) {
		// Blocking network call, so it is made from extendWithNonce's worker thread. It returns
		// the server nonce, or -1 for any response code other than OTP00000.
		String url = ServiceConfig.SWT_BASE_URL+"SET_NONCE";
		
		HashMap<String,String> parameterMap = new HashMap<String,String>();
		parameterMap.put("id_system", "kid");
		parameterMap.put("id_string", konamiId);
		parameterMap.put("os_type", "android/1.3.0");

		final String response = HttpUtils.request(url, parameterMap);
		DebugLog.log(TAG, ""+response);
		final HashMap<String,String> map = OtpUtils.parseResponse(response);
		final String responseCode = map.get("response_code");
		long nonce;
		if ( responseCode.equals("OTP00000") ) {
	    	String nonce_str = map.get("nonce");
	    	// The nonce is read as hexadecimal, so "1a" gives 26.
	    	nonce = Long.parseLong(nonce_str,16);
	    	DebugLog.log(TAG, "nonce(hex)=" +Long.toHexString(nonce) );
		} else {
			nonce = -1;
		}
		
		return nonce;
    }
    
    void onNextStepResult(final int requestCode, final int resultCode, final Intent data) {
    	// Only a RESULT_OK that carries nextstep MODE_EXTEND continues. cachedToken, which the
    	// check activity filled from id_item, becomes the SKU passed to extendWithNonce.
    	if ( resultCode == RESULT_OK ) {
    		int nextStep = data.getExtras().getInt("nextstep");
    		switch(nextStep) {
    		case KonamiOTPCheckExpirationDateActivity.MODE_EXTEND: {
    			String sku = OtpUtils.cachedToken;
				extendWithNonce(sku);
				break;
    		}
    		}
    	}
    }
    
    void showAuthDialog(final String title, final String buttonTitle,final DialogInterface.OnClickListener clickHandler) {
    	final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    	
		// The shared auth layout is reused with its password and OTP views hidden, which leaves
		// only the ID field.
		View layout = inflater.inflate(R.layout.konami_id_auth_dialog_layout,null);
		layout.findViewById(R.id.edit_password).setVisibility(View.GONE);
		layout.findViewById(R.id.edit_otp).setVisibility(View.GONE);
		layout.findViewById(R.id.text_password).setVisibility(View.GONE);
		layout.findViewById(R.id.text_otp).setVisibility(View.GONE);
		layout.findViewById(R.id.text_otp_guide).setVisibility(View.GONE);
		
		//Alertダイアログを表示
		AlertDialog.Builder builder = new AlertDialog.Builder(KonamiOTPPreferenceActivity.this);
		builder
			.setView(layout)
			.setInverseBackgroundForced(true)
			.setTitle(title)
			.setCancelable(true)
			.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(buttonTitle,clickHandler) ;

		// The dialog is stored in the field before it is shown, so clickHandler can find the ID
		// field through this.dialog.
		dialog = builder.create();
		dialog.show();
    }
    
    
    /**
     * 有効期限更新のためにnonceを取得し、nonce付きでBilling APIを使って購入処理を行う。
     */
    void extendWithNonce(final String sku) {
    	// The spinner works only because onCreate requested FEATURE_INDETERMINATE_PROGRESS. The
    	// buy button stays disabled until the nonce has arrived and the purchase has been
    	// launched.
    	setProgressBarIndeterminateVisibility(true);

		final Button button = (Button) findViewById(R.id.btn_buy);
		button.setEnabled(false);
		
    	new Thread(new Runnable() {/* extendWithNonce::run */
			@Override
			public void run() {
				// The nonce is fetched on the worker; the purchase launch and the button re-enable
				// run back on the UI thread.
				final long nonce = fetchNonce(OtpUtils.cachedAlea);
				KonamiOTPPreferenceActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						extendExpirationDate(sku, nonce);
						KonamiOTPPreferenceActivity.this.setProgressBarIndeterminateVisibility(false);
						button.setEnabled(true);
					}
				}); 
			}
		}).start();
    }
    
    void setupIab() {
		String PK = "";
		int i = 0;
		// The string passed as base64EncodedPublicKey is built one table entry at a time: each
		// entry is XORed with 0xffff and the resulting character is appended.
		for ( ; i < ServiceConfig.LOOKUP_TABLE.length; i++) {
			PK += new String(Character.toChars(ServiceConfig.LOOKUP_TABLE[i] ^ 0xffff));
		}
    	String base64EncodedPublicKey = PK;

    	
		startSetup(base64EncodedPublicKey, new IabHelper.OnIabSetupFinishedListener() {
			
			@Override
			public void onIabSetupFinished(IabResult result) {
				final Button button = (Button) findViewById(R.id.btn_buy);
				// The buy button is enabled only when billing setup succeeds; otherwise it stays
				// disabled.
				if (result.isSuccess() ) {
					state = 2;
        			Log.d(TAG,"IAB Enabled");
        			button.setEnabled(true);
        		} else {
					state = 3;
					Log.d(TAG,"IAB Disabled");
					button.setEnabled(false);
				}
				
			}
		});
    }

    void bindButtons() {
		Button button;
		button = (Button) findViewById(R.id.btn_buy);
	    button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startPurchase();
				}
			});
	    
	    button = (Button) findViewById(R.id.btn_register);
	    button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openRegistration();
			}
		});

	    button = (Button) findViewById(R.id.btn_activate);
	    button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		         Intent intent = new Intent(KonamiOTPPreferenceActivity.this,KonamiOTPActivationActivity.class);
		         startActivity(intent);
			}
		});

	    button = (Button) findViewById(R.id.btn_show_info);
	    button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The returned dialog is kept in the field so onDestroy can dismiss it.
				dialog = showRegistrationInfo(KonamiOTPPreferenceActivity.this, vdsManager);
			}
		});

	    button = (Button) findViewById(R.id.btn_show_help);
	    button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri u = Uri.parse(ServiceConfig.HELP_BASE_URL);
				Intent i = new Intent(Intent.ACTION_VIEW, u);
				startActivity(i);
			}
		});
	    

	    button = (Button)findViewById(R.id.btn_back_main);
	    button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    }
    
	void openRegistration() {
		long expirationDate = OtpUtils.getExpiration(KonamiOTPPreferenceActivity.this);
		// A stored expiration of 0 means none has been saved, so the date is first checked in
		// MODE_REGISTER mode; that activity opens registration itself. Any other value opens
		// registration directly.
		if ( expirationDate == 0 ) {
			Intent intent = new Intent(KonamiOTPPreferenceActivity.this,
					KonamiOTPCheckExpirationDateActivity.class);
			intent.putExtra("nextstep", KonamiOTPCheckExpirationDateActivity.MODE_REGISTER);
			startActivityForResult(intent, REQUEST_CHECK_EXPIRATION);
		} else {
			Intent activity = new Intent(KonamiOTPPreferenceActivity.this,KonamiOTPRegisterDeviceActivity.class);
			startActivity(activity);
		}
	}

    /**
     * 登録情報ダイアログを表示する。メイン画面のメニューからも呼ばれる。
     */
    static AlertDialog showRegistrationInfo(Activity activity, VDS_ApplicationManager vdsManager) {
		// Builds a multi-line message: ID registered or not; a serial line only when getDeviceInfo
		// returns error code 0 (the serial, or "none" if not activated); then the expiration date.
		// Static so that other screens can show the same dialog.
		final String none = activity.getString(R.string.unregisterd);
		String registered;
		
		String kid = OtpUtils.getKonamiId(activity);
		if ( kid.length() == 0 ) {
			registered = "KONAMI ID: "+ none + "\n";
		} else {
			registered = "KONAMI ID: "+ activity.getString(R.string.registerd) + "\n";
		}
		
		VDS_ApplicationError error = vdsManager.getDeviceInfo();
		if(error.getErrorCode() == 0) {
			String serial;
			if(vdsManager.isActivated()) {
				serial = error.getOutput().getResults().get("serial").toString();
				registered += String.format(activity.getString(R.string.serial_number),serial)+"\n";
			} else {
				serial = activity.getString(R.string.none);
				registered += String.format(activity.getString(R.string.serial_number),serial)+"\n";
			}
		}
		// The stored seconds are multiplied by 1000 to give Date milliseconds, so 90 becomes 90000
		// ms. A stored value of 0 or less prints "---" instead of a date.
		Date expDateSec = new Date(OtpUtils.getExpiration(activity)*1000);
		registered += "\n" + String.format(activity.getString(R.string.expiration_date),(OtpUtils.getExpiration(activity)>0)? DateFormat.getMediumDateFormat(activity).format(expDateSec): "---") ;
     
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(registered)
	       .setIcon(R.drawable.ic_launcher)
	       .setTitle(activity.getString(R.string.registered_information))
	       .setCancelable(true)
	       .setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	           }
	       });
		AlertDialog dialog = builder.create();
		dialog.show();
		return dialog;
    }
    
	void startPurchase() {
		// Nothing happens until billing setup has made the helper ready.
		if (isReady() ) {
			queryInventory(new IabActivity.InventoryListener() {
				
				@Override
				public void onInventoryReceived(IabResult result, Inventory inventory) {
					DebugLog.log(TAG, result.getMessage());

					// The initial SKU is checked before the renew SKU. When details exist, the
					// owned purchase for that SKU is registered with its existing receipt rather
					// than bought again.
					SkuDetails initial = inventory.getSkuDetails(ServiceConfig.INITIAL_SUBSCRIPTION_ACTION);
					
					if (initial != null ) {
				        DebugLog.log(TAG, initial.getTitle());
				        DebugLog.log(TAG, initial.getDescription());
				        DebugLog.log(TAG, initial.getSku());
		                DebugLog.log(TAG, initial.getPrice());
		                final Purchase purchase = inventory.getPurchase(ServiceConfig.INITIAL_SUBSCRIPTION_ACTION);
		                final String receipt = purchase.getReceipt();
		                final String signature = purchase.getSignature();
						ensureIdThenRenew(receipt, signature, purchase);

					} else {
						SkuDetails renew = inventory.getSkuDetails(ServiceConfig.RENEW_SUBSCRIPTION_ACTION);
						if (renew != null ) {
							DebugLog.log(TAG, renew.getTitle());
							DebugLog.log(TAG, renew.getDescription());
							DebugLog.log(TAG, renew.getSku());
			                DebugLog.log(TAG, renew.getPrice());

			                final Purchase purchase = inventory.getPurchase(ServiceConfig.RENEW_SUBSCRIPTION_ACTION);
			                final String receipt = purchase.getReceipt();
			                final String signature = purchase.getSignature();
			                
							ensureIdThenRenew(receipt, signature, purchase);
						} else {
							// 購入アイテム情報を取得できなかったので、手続きに進む
							Intent intent = new Intent(KonamiOTPPreferenceActivity.this, KonamiOTPCheckExpirationDateActivity.class);
							// Without item details, the check activity must supply the cached ID
							// and SKU; its result comes back through onActivityResult to
							// onNextStepResult.
							intent.putExtra("nextstep", KonamiOTPCheckExpirationDateActivity.MODE_EXTEND);
							KonamiOTPPreferenceActivity.this.startActivityForResult(intent,REQUEST_CHECK_EXPIRATION);
						}
					}
				}
			});
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
		case REQUEST_CHECK_EXPIRATION:
			onNextStepResult(requestCode, resultCode,data);
			break;
		}	
	}
	
    /**
     * Activity lifecycle: onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, or the call fails.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.settings);
        
        setProgressBarIndeterminateVisibility(false);

        bindButtons();
        // Setup runs after bindButtons, so its callback sets the enabled state of a buy button
        // that is already wired.
        setupIab();
   }
    
   @Override
   protected void onDestroy() {
	   super.onDestroy();
	   if (dialog != null) {
		   dialog.dismiss();
	   }
   }
   
    /**
     * Activity lifecycle: onResume.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // vdsManager is rebuilt on each resume, and the registration info button uses the latest
        // instance.
        vdsStorage = new VdsStorage(KonamiOTPPreferenceActivity.this);
        vdsManager = new VDS_ApplicationManager(vdsStorage);
        

        final long expiration_date = OtpUtils.getExpiration(KonamiOTPPreferenceActivity.this);
        DebugLog.log("pref",  "Expiration Date:" + expiration_date);
        
        //  XFADの受信後に有効化 
        final String xfad = OtpUtils.getStoredValue(KonamiOTPPreferenceActivity.this, "XFAD");
        Button activate_button = (Button) findViewById(R.id.btn_activate);
        // Activation stays disabled until a non-empty XFAD value has been stored.
        if ( xfad == null || xfad.length()==0 ) {
 			activate_button.setEnabled(false);
   		} else {
   			activate_button.setEnabled(true);
   	    }
        
        
       // DIGIPASSがアクティベートされていて有効期限内なら「メインに戻る」にする。
        Button back_button = (Button)findViewById(R.id.btn_back_main);
        // The label reads "back to main" only when DIGIPASS is activated and the stored expiration
        // has not passed.
        if ( vdsManager.isActivated() && OtpUtils.isExpired(expiration_date) == false) {
        	back_button.setText(R.string.back_main);
        }else {
        	back_button.setText(R.string.back);
        }

    }

 
}
