// Stands in for the Play Billing sample's IabHelper (no Play Store here): setup succeeds, the inventory
// lists the asked items and owns none, and a purchase flow ends as cancelled by the user, without a purchase.
// Results reach the listeners on the main thread.
package id.fenvibex.android.dreamquran.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLog;

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        log("startSetup");
        handler.post(() -> listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")));
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    QueryInventoryFinishedListener listener) {
        log("queryInventoryAsync " + moreItemSkus + " " + moreSubsSkus);
        Inventory inventory = new Inventory();
        if (querySkuDetails) {
            List<String> skus = new ArrayList<>(moreItemSkus);
            skus.addAll(moreSubsSkus);
            for (String sku : skus) {
                inventory.addSkuDetails(new SkuDetails(sku, sku.substring(sku.indexOf("dreamquran.") + 11), "Rp 0"), sku);
            }
        }
        handler.post(() -> listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory));
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        cancelled(sku, listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        cancelled(sku, listener);
    }

    /** No purchase screen is ever started, so no activity result is this helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Nothing is bound to the store, so there is nothing to release. */
    public void dispose() {
    }

    private void cancelled(String sku, OnIabPurchaseFinishedListener listener) {
        log("purchase flow for " + sku + ": no store, ends as cancelled");
        handler.post(() -> listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null));
    }

    private void log(String msg) {
        if (debugLog) Log.d("IabHelper", msg);
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public static class IabAsyncInProgressException extends Exception {
    }
}
