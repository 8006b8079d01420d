/*
 * Lets a tester pick one of four hard-coded products from a list dialog and sends that choice to
 * BuyProductAction, showing the returned result as a toast. test() launches a main-thread
 * coroutine that suspends in chooseSku() until an item is tapped. It then copies the returned map
 * into a "data" object and passes the wrapping JSON to execute(), with a requester bound to
 * MainActivity.
 */
package com.obrovan.test

import android.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.obmenia.ktx.extension.resumeSafely
import com.obmenia.utils.ActivityManager
import com.obmenia.utils.ToastHelper
import com.obrovan.MainActivity
import com.obrovan.web.action.ActionRequester
import com.obrovan.web.action.BuyProductAction
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONException
import org.json.JSONObject

class TestBuyCase {

    fun test() {

        MainScope().launch {
            val json = JSONObject()
            val dataJson = JSONObject()
            try {
                val data = chooseSku()
                // Each entry of the chosen map becomes a field of the "data" object, so the
                // request carries productId, productIdMapping and type.
                for ((key, value) in data) {
                    dataJson.put(key, value)
                }

                json.put("data", dataJson)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            // The requester's activity getter dereferences MainActivity.instance with !!, so
            // reading it throws if that instance is null at that moment.
            BuyProductAction().execute(object : ActionRequester {
                override val activity: AppCompatActivity get() {
                    return MainActivity.instance!!
                }

                override fun resolve(result: String?) {
                    ToastHelper.show(result)
                }

            }, json)
        }
    }

    /**
     * The three arrays are parallel: the tapped index picks matching entries from each, so they
     * must keep the same length and order. For example, tapping the last item yields
     * productIdMapping "com.elisi.premium.forever" and type "inapp/iap". Closing the dialog
     * without a choice never resumes the continuation, so test() stays suspended and nothing is
     * sent.
     */
    private suspend fun chooseSku() = suspendCancellableCoroutine {
        val productIds = arrayOf(
            "elisi_premium_test",
            "elisi_premium_monthly",
            "elisi_premium_yearly",
            "elisi_premium_forever"
        )

        val productTypes = arrayOf(
            "sub", "sub", "sub", "iap"
        )

        val productIdMappings = arrayOf(
            "com.elisi.premium.test",
            "com.elisi.premium.monthly",
            "com.elisi.premium.yearly",
            "com.elisi.premium.forever"
        );

        AlertDialog.Builder(ActivityManager.getInstance().topActivity)
            .setItems(productIds) { _, which ->
                it.resumeSafely(
                    mapOf(
                        "productId" to productIds[which],
                        "productIdMapping" to productIdMappings[which],
                        "type" to "inapp/${productTypes[which]}"
                    )
                )
            }.create().show()
    }

}
