/*
 * Base activity that wraps an IabHelper for in-app billing. startSetup builds the helper and moves
 * state to STATE_SETUP; purchase, subscription, inventory and consume calls then forward to the
 * helper and relay each result through this class's own listener interfaces. Those calls need
 * startSetup first, since helper is null until then. onActivityResult lets the helper handle
 * returning results before the superclass does. onDestroy disposes of the helper and clears it.
 */
package jp.obririx.android.common.iab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

import jp.obririx.android.common.iab.util.IabHelper;
import jp.obririx.android.common.iab.util.IabResult;
import jp.obririx.android.common.iab.util.Inventory;
import jp.obririx.android.common.iab.util.Purchase;

public class IabActivity extends Activity {
    static final String TAG = "IabActivity";
    /**
     * Request code passed to both the purchase and the subscription flows.
     */
    static final int requestCode = 1000001;
    
    public static final int STATE_IDLE    = 0;
    public static final int STATE_SETUP   = 1;
    public static final int STATE_READY   = 2;
    public static final int STATE_ERROR   = 3;

    protected IabHelper helper;
    /**
     * Set to STATE_IDLE in onCreate and to STATE_SETUP in startSetup; isReady compares it with
     * STATE_READY.
     */
    public int state;

    public int getState() {
        return this.state;
    }

    public interface PurchaseFinishedListener {
        public void onPurchaseFinished(IabResult result, Purchase purchase);
    }
    
    public void launchPurchase(String sku, final PurchaseFinishedListener listener, String payloadString) {
    	// Like the subscription flow and both inventory queries, this calls endAsyncWork on the
    	// helper before starting the new request; consumePurchase does not.
    	helper.endAsyncWork();
    	helper.launchPurchaseFlow(this, sku, requestCode, new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onPurchaseFinished(IabResult result, Purchase purchase) {
				listener.onPurchaseFinished(result, purchase);
			}
		}, payloadString);
    }

    public interface ResultCallback {
        public void onResult(boolean result);
    }

    /**
     * The sku is not used: a non-null callback receives true at once, and a null callback makes
     * this do nothing.
     */
    public void notifyConsumed(String sku, ResultCallback callback) {
    	if (callback != null)
    		callback.onResult(true);
    }

    public void startSetup(String base64Key, IabHelper.OnIabSetupFinishedListener listener) {
    	// Each call builds a new helper from the key, and the state becomes STATE_SETUP before
    	// setup starts. The listener receives the setup result from the helper.
    	helper = new IabHelper(this, base64Key);
        state = STATE_SETUP;
        helper.startSetup(listener);
        return;
    }
    
    public interface InventoryResultListener {
    	public void onInventoryResult(IabResult result, Inventory inv);
    }
    
    public void queryInventoryWithSkus(List<String> skus, final InventoryResultListener listener) {
    	helper.endAsyncWork();
    	// The true flag and the given sku list go to the helper, unlike queryInventory, which
    	// passes only the listener.
    	helper.queryInventoryAsync(true, skus, new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				listener.onInventoryResult(result, inventory);
			}
		});
    }
    
    public interface InventoryListener {
    	public void onInventoryReceived(IabResult result, Inventory inv);
    }
    
    public void queryInventory(final InventoryListener listener) {
    	helper.endAsyncWork();
    	helper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				listener.onInventoryReceived(result, inventory);
			}
		});
    }

    public interface ConsumeFinishedListener {
    	public void onConsumeFinished(Purchase purchase, IabResult result);
    }
    
    public void consumePurchase(Purchase purchase, final ConsumeFinishedListener listener) {
    	helper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
			@Override
			public void onConsumeFinished(Purchase purchase, IabResult result) {
				listener.onConsumeFinished(purchase, result);
			}
		});
    }
    
    public void launchSubscription(String sku, final PurchaseFinishedListener listener, String payloadString) {
    	helper.endAsyncWork();
    	helper.launchSubscriptionPurchaseFlow(this, sku, requestCode, new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onPurchaseFinished(IabResult result, Purchase purchase) {
				listener.onPurchaseFinished(result, purchase);
			}
		}, payloadString);
    }

    /**
     * Reads the state field, while isSetupComplete asks the helper instead, so the two answers can
     * differ.
     */
    public boolean isReady() {
        return getState() == STATE_READY;
    }
    
    public boolean isSetupComplete() {
    	// Returns false before startSetup and after onDestroy, because helper is null at those
    	// times.
    	return helper == null ? false : helper.isSetupDone();
    }

    /**
     * If handleActivityResult returns false, the result goes to the Activity's default handling;
     * otherwise the result is only logged.
     */
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        // Pass on the activity result to the helper for processing
        if (!helper.handleActivityResult(requestCode, responseCode, data)) {
            // not handled by the helper, so let the superclass handle it
            super.onActivityResult(requestCode, responseCode, data);
        }
        else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A newly created activity starts in the idle state.
        state = STATE_IDLE;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Any exception from dispose is caught and dropped, so helper is still set to null
        // afterward.
        if (helper != null)
            try {
                helper.dispose();
            } catch (Exception e) {
            }
        
        helper = null;
    }
}
