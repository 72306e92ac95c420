/*
 * Wraps an IabHelper in a view model so that billing setup, inventory lookup and purchase flows
 * reach callers as LiveData. setup starts the helper. Only when setup succeeds does it publish the
 * helper and then query inventory for a fixed SKU list, which fills the inventory LiveData.
 * queryInventoryAsync relies on that chain rather than running its own query. Both purchase
 * launchers write their outcome as a map into one shared purchase LiveData, and dispose releases
 * the helper.
 */
package id.fenvibex.android.dreamquran.viewmodel

import android.app.Activity
import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import id.fenvibex.android.dreamquran.util.IabHelper
import id.fenvibex.android.dreamquran.util.Inventory
import id.fenvibex.android.dreamquran.util.SyncPurchaseUtil
import id.fenvibex.android.log.Logger
import id.fenvibex.android.security.Rc4Decode

import java.util.ArrayList
import java.util.HashMap

class IabViewModel(application: Application) : AndroidViewModel(application) {
    private var setup = MutableLiveData<IabHelper>()
    private val iabHelper = IabHelper(getApplication(), Rc4Decode.decode(SyncPurchaseUtil.base64EncodedPublicKey, "RC4_KEY_PLACEHOLDER"))
    private var inventories = MutableLiveData<Inventory>()
    private var purchase = MutableLiveData<Map<String, Any>>()

    fun setup(): MutableLiveData<IabHelper> {
        // setup.value is set only in the success callback, so any call made while setup is still
        // pending, or after it failed, starts setup again.
        if (setup.value == null) {
            // enable debug logging (for a production application, you should set this to false).
            iabHelper.enableDebugLogging(true)
            iabHelper.startSetup { result ->
                if (!result.isSuccess) {
                    // Oh noes, there was a problem.
                    Logger.log("Problem setting up In-app Billing: ${result.message}")
                    // On failure setup stays null and no inventory query runs, so observers of
                    // both LiveData objects receive nothing.
                    return@startSetup
                }
                // IAB is fully set up.
                Logger.log("Hooray, IAB is fully set up! $result")
                // Assigning value directly must happen on the main thread, so this relies on
                // startSetup delivering its callback there.
                setup.value = iabHelper
                val moreSkus = ArrayList<String>()
                moreSkus.add("id.fenvibex.android.dreamquran.sync.subscription")
                moreSkus.add("id.fenvibex.android.dreamquran.sync.subscription.monthly")
                moreSkus.add("id.fenvibex.android.dreamquran.sync.subscription.1")
                moreSkus.add("id.fenvibex.android.dreamquran.sync.subscription.monthly.1")
                moreSkus.add("id.fenvibex.android.dreamquran.managed.directory")

                iabHelper.queryInventoryAsync(true, moreSkus, moreSkus) { result1, inventory ->
                    if (result1.isSuccess) {
                        // Only a successful query updates inventories; after a failed first query
                        // it stays null.
                        inventories.value = inventory
                    }
                }
            }
            return setup
        }
        return setup
    }

    fun queryInventoryAsync(): MutableLiveData<Inventory> {
        // With no inventory yet, this triggers setup, whose success callback later fills the
        // returned LiveData. Once an inventory exists, it is returned without a new query.
        if (inventories.value == null) {
            setup()
            return inventories
        }
        return inventories
    }

    fun launchSubscriptionPurchaseFlow(activity: Activity, tag: String, requestCode: Int): MutableLiveData<Map<String, Any>> {
        // Each launch reuses the shared purchase LiveData, so an observer registered for an
        // earlier launch also receives this flow's result.
        iabHelper.launchSubscriptionPurchaseFlow(activity, tag, requestCode, IabHelper.OnIabPurchaseFinishedListener { result, purchase ->
            val map = HashMap<String, Any>()
            map["result"] = result
            // The map always holds a result entry, but a purchase entry only when the helper
            // supplies one, so readers must treat purchase as optional.
            if (purchase != null) {
                map["purchase"] = purchase
            }
            this.purchase.value = map
        }, "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ")
        return purchase
    }

    fun launchPurchaseFlow(activity: Activity, tag: String, requestCode: Int): MutableLiveData<Map<String, Any>> {
        iabHelper.launchPurchaseFlow(activity, tag, requestCode, IabHelper.OnIabPurchaseFinishedListener { result, purchase ->
            val map = HashMap<String, Any>()
            map["result"] = result
            if (purchase != null) {
                map["purchase"] = purchase
            }
            this.purchase.value = map
        }, "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ")
        return purchase
    }

    fun dispose() {
        // An IabAsyncInProgressException is printed and swallowed, so dispose never passes it on
        // to its caller.
        try {
            iabHelper.dispose()
        } catch (e: IabHelper.IabAsyncInProgressException) {
            e.printStackTrace()
        }
    }
}
