/*
 * Runs one in-app purchase through the Play Billing client. startPurchase stores the item, order
 * id and callback, then builds a client and connects. Once connected, it checks existing purchases
 * and fetches product details before launching the billing flow. Completed purchases are consumed,
 * and each consume result goes to the listener with the order key, response code, sku, purchase
 * token and transaction id. When connection, setup, the details lookup or the purchase fails, the
 * connection is ended, a toast is shown and the listener gets the code with null purchase fields.
 * The callbacks read the fields that startPurchase sets, so startPurchase must come first.
 */
package com.mivoza.android.manager

import android.app.Activity
import android.preference.PreferenceManager
import android.widget.Toast
import app.webbridge.WebBridge
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.mivoza.android.global.R
import java.lang.ref.WeakReference

class BillingManager(activity: Activity) {
    private var activityRef: WeakReference<Activity> = WeakReference(activity)
    /**
     * Arguments are this manager, the order key (empty when none), the response code as a string,
     * then sku, purchase token and transaction id, which are null on every failure path.
     */
    private var listener: ((BillingManager, String, String, String?, String?, String?) -> Unit)? = null
    private var itemId: String? = null
    private var orderId: String? = null
    private var paymentKey: String? = null
    private var billingClient: BillingClient? = null


    private fun queryPurchases() {
        billingClient?.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build()) {result, purchases  ->
            handleQueryResult(result, purchases)
        }
    }

    private fun handleQueryResult(
      queryResult: BillingResult,
      purchases: List<Purchase>
    ) {
      // Leftover purchases are consumed with a null order key, so the listener receives an empty
      // key for them rather than the stored orderId.
      if (purchases.isNotEmpty()) {
        processPurchases(null, purchases)
        Toast.makeText(this.activityRef.get(), R.string.payment_fail_retry, Toast.LENGTH_SHORT).show()
      }
    }

    private fun processPurchases(
      orderId: String?,
        purchasesList: List<Purchase>?
    ) {
        if(purchasesList == null) {
            return
        }

        try {
            for(purchase in purchasesList) {
                // With no listener set, the loop body is skipped and nothing is consumed.
                listener?.let { listener ->
                    val key = orderId ?: ""
                    // Only the first sku of a purchase is reported, or null if it has none.
                    val itemId = purchase.skus.firstOrNull()
                    val purchaseToken = purchase.purchaseToken
                    val transactionID = purchase.orderId
                    val activity = activityRef.get()
                    // Consumption happens only while the activity is neither finishing nor
                    // destroyed; otherwise the purchase is skipped and the listener is not called.
                    if(activity != null && !activity.isFinishing) {
                        if(activityRef.get()?.isDestroyed == false) {
                            consumePurchase(purchaseToken) {
                                listener(this, key, it.toString(), itemId, purchaseToken, transactionID)
                            }
                        }

                    }

                }
            }
        } catch(e: Exception) {}
    }

    private fun consumePurchase(
        purchaseToken: String?, onWebCallback: (Int) -> Unit
    ) {
        // A null or empty token skips consumption, and the callback never fires.
        purchaseToken?.let {
            if(it.isEmpty()) return

            // The stored user token is read but not used
            PreferenceManager.getDefaultSharedPreferences(WebBridge.context).getString(
              WebBridge.context?.getString(R.string.user_token_key), null
            )

            val consumeParams = ConsumeParams.newBuilder()
              .setPurchaseToken(purchaseToken)
              .build()


            billingClient?.consumeAsync(
              consumeParams
            )
            { result,_  ->
                onConsumeResult(onWebCallback, result)
            }
        }
    }

    private fun onConsumeResult(
        onWebCallback: (Int) -> Unit, result: BillingResult
    ) {
        // The raw code is passed on, and processPurchases turns it into the listener's string
        // status; for example, OK (0) becomes "0".
        onWebCallback(result.responseCode)
    }

    private fun queryProductDetails() {
        // Both queries are asynchronous, so the leftover-purchase handling and the details result
        // can arrive in either order.
        queryPurchases()

        val params = SkuDetailsParams.newBuilder()
          .setType("inapp")
          .setSkusList(listOf(itemId))
          .build()


        billingClient?.querySkuDetailsAsync(params) { billingResult, productDetailsList ->
            onProductDetailsResult(billingResult, productDetailsList)
        }
    }

    private fun onProductDetailsResult(
      billingResult: BillingResult, productDetailsList: List<SkuDetails>?
    ) {
        val activity = activityRef.get()
        // The isNullOrEmpty check guarantees a non-null list, so the !! below cannot throw.
        if (billingResult.responseCode == BillingResponseCode.OK && productDetailsList.isNullOrEmpty().not() && activity != null) {
            // Readiness is checked again in case the connection dropped after setup.
            runWhenReady {
                launchBillingFlow(productDetailsList!!, activity)
            }
        } else {
            billingClient?.endConnection()
            Toast.makeText(activityRef.get(), R.string.payment_fail, Toast.LENGTH_SHORT).show()
            listener?.let { it(this, orderId ?: "", billingResult.responseCode.toString(), null, null, null) }
        }
    }

    private fun launchBillingFlow(
      productDetailsList: List<SkuDetails>, activity: Activity
    ) {
        val billingParams =
          BillingFlowParams.newBuilder()
            .setSkuDetails(productDetailsList[0]).build()

        billingClient?.launchBillingFlow(activity, billingParams)

    }

    private fun startConnection(activity: Activity, onStart: Runnable?) {
        // Each call builds a new client and replaces the field; any earlier client is not ended
        // here.
        val billingClient = BillingClient.newBuilder(activity)
          .setListener { billingResult, purchases ->
              onPurchasesUpdated(
                activity,
                billingResult,
                purchases
              )
          }
          .enablePendingPurchases()
          .build()
        this.billingClient = billingClient

        // A freshly built client is not ready, so this starts the connection and runs onStart only
        // after setup reports OK.
        runWhenReady(onStart)
    }

    private fun onPurchasesUpdated(
      activity: Activity, billingResult: BillingResult, purchases: List<Purchase>?
    ) {
        // A successful update with purchases goes to consumption, keyed by the stored orderId.
        if (billingResult.responseCode == BillingResponseCode.OK && purchases != null) {
            processPurchases(orderId, purchases)

        } else if (billingResult.responseCode == BillingResponseCode.USER_CANCELED) {
            billingClient?.takeIfReady()?.endConnection()
            Toast.makeText(activity, R.string.payment_cancel, Toast.LENGTH_SHORT).show()
            listener?.let { it(this, orderId ?: "", billingResult.responseCode.toString(), null, null, null) }
        } else {
            billingClient?.takeIfReady()?.endConnection()
            Toast.makeText(activity, R.string.payment_fail, Toast.LENGTH_SHORT).show()
            listener?.let { it(this, orderId ?: "", billingResult.responseCode.toString(), null, null, null) }
        }
    }

    private fun runWhenReady(onReady: Runnable?) {
        // If no client exists, onReady is dropped and the listener is not told.
        billingClient?.let {
            if (it.isReady) {
                onReady?.run()
            } else {
                billingClient?.startConnection(object :
                  BillingClientStateListener {
                    override fun onBillingServiceDisconnected() {
                        billingClient?.endConnection()
                        Toast.makeText(
                          activityRef.get(),
                          R.string.payment_fail,
                          Toast.LENGTH_SHORT,
                        ).show()
                        // A disconnect carries no BillingResult, so "-1" is reported as the code.
                        listener?.let { it(this@BillingManager, orderId ?: "", "-1", null, null, null) }

                    }

                    override fun onBillingSetupFinished(billingResult: BillingResult) {
                        if (billingResult.responseCode == BillingResponseCode.OK) {
                            onReady?.run()
                        } else {
                            billingClient?.endConnection()
                            Toast.makeText(
                              activityRef.get(),
                              R.string.payment_fail,
                              Toast.LENGTH_SHORT
                            ).show()
                            listener?.let {
                                it(this@BillingManager, orderId ?: "", billingResult.responseCode.toString(), null, null, null)
                            }
                        }
                    }
                })
            }
        }
    }

    fun startPurchase(
      itemId: String,
      orderId: String,
      paymentKey: String,
      listener: (BillingManager, String, String, String?, String?, String?) -> Unit,
    ) {
        // These fields are stored before connecting because later callbacks read orderId, itemId
        // and listener.
        this.itemId = itemId
        this.orderId = orderId
        this.paymentKey = paymentKey
        this.listener = listener
        val activity = activityRef.get()
        activity?.run {
            startConnection(this, Runnable {
                queryProductDetails()
            })
        }
    }
}
