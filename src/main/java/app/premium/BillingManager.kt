/*
 * Wraps the Play Billing client to start purchases, acknowledge them, and keep a cached list of
 * owned products that decides whether ads are shown. An instance builds its client in
 * startConnection and registers itself as the purchase listener, passing each update on to
 * listeners added through addListener. querySkuDetails and launchPurchaseFlow do nothing until the
 * client is ready. Owned products live in one companion list, loaded lazily from the preference
 * PREF_ANALYTICS_ID where ProductType stores them encrypted. savePurchases and queryPurchases
 * merge new products into that list and write it back. connectAndRun connects a fresh manager,
 * starts a purchase query when setup succeeds, and then runs the callback.
 */
package app.premium

import android.app.Activity
import android.content.Context
import app.settings.FeatureFlags
import app.util.PrefsUtils
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import java.util.Random

class BillingManager : PurchasesUpdatedListener {
    private var billingClient: BillingClient? = null
    /**
     * Listeners are called in the order they were added; a listener added twice is called twice.
     */
    private val listeners = ArrayList<PurchasesUpdatedListener>()

    override fun onPurchasesUpdated(billingResult: BillingResult, list: List<Purchase>?) {
        for (listener in listeners) {
            listener.onPurchasesUpdated(billingResult, list)
        }
    }

    fun acknowledgeIfNeeded(context: Context?, purchase: Purchase) {
        // Only purchased, unacknowledged purchases are acknowledged; pending ones are left alone.
        // The acknowledge result is discarded, and nothing happens if no client has been built.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
            val acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
            billingClient?.acknowledgePurchase(acknowledgePurchaseParams) { result: BillingResult -> ignoreResult(result) }
        }
    }

    fun startConnection(context: Context, listener: BillingClientStateListener) {
        // Each call replaces the client, so this instance tracks only its latest connection.
        billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build()
        billingClient?.startConnection(listener)
    }

    fun querySkuDetails(sku: String, listener: SkuDetailsResponseListener) {
        val params = SkuDetailsParams.newBuilder()
            .setType("inapp").setSkusList(
                listOf(sku)
            ).build()
        val client = billingClient
        // When the client is missing or not ready, the listener is never called.
        if (client != null && client.isReady) {
            client.querySkuDetailsAsync(params, listener)
        }
    }

    fun launchPurchaseFlow(caller: Activity, sku: String?) {
        val params: SkuDetailsParams = SkuDetailsParams.newBuilder()
            .setType("inapp")
            .setSkusList(listOf(sku))
            .build()
        val client = billingClient ?: return
        if (!client.isReady)
            return
        // The flow uses the first details entry; a failed or empty lookup does nothing.
        client.querySkuDetailsAsync(params) { billingResult: BillingResult, skuDetailsList: List<SkuDetails>? ->
            if (billingResult.isOk && skuDetailsList != null && !skuDetailsList.isEmpty()) {
                client.launchBillingFlow(
                    caller,
                    BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetailsList[0])
                        .build()
                )
            }
        }
    }

    private fun queryPurchases(context: Context) {
        val client = billingClient
        // Returns without querying when there is no ready client or when FeatureFlags reports
        // enabled.
        if (client == null || !client.isReady || FeatureFlags.isEnabled()) {
            return
        }

        val params = QueryPurchasesParams.newBuilder()
            .setProductType("inapp")
            .build()
        client.queryPurchasesAsync(params) { billingResult, purchases ->
            if (billingResult.isOk) {
                for (purchase in purchases) {
                    acknowledgeIfNeeded(context, purchase)
                }
                // Merges products from completed purchases into the cached list without
                // duplicates, then writes the whole list back encrypted. If encoding fails, the
                // write is skipped, but the in-memory list keeps the additions.
                val current = loadPurchases(context)
                if (current != null) {
                    try {
                        for (productType in ProductType.extractProducts(context, purchases)) {
                            if (!current.contains(productType)) {
                                current.add(productType)
                            }
                        }
                        PrefsUtils.setString(context, "PREF_ANALYTICS_ID", ProductType.encodeProducts(current))
                    } catch (e: Exception) {
                        //ignore
                    }
                }
            }
        }
    }

    fun endConnection() {
        // Only a ready client is ended.
        if (billingClient != null && billingClient!!.isReady) {
            billingClient!!.endConnection()
        }
    }

    fun addListener(listener: PurchasesUpdatedListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: PurchasesUpdatedListener) {
        listeners.remove(listener)
    }

    companion object {
        /**
         * Filled once per process by loadPurchases and shared by every instance; later saves
         * change this same list in place.
         */
        private var purchasedProducts: MutableList<ProductType>? = null

        private fun ignoreResult(result: BillingResult) {}
        /**
         * Synchronized on the companion, so concurrent saves and loads work on one list. Only
         * products not already present are added; for example, saving PREMIUM twice leaves one
         * entry.
         */
        @Synchronized
        fun savePurchases(context: Context, vararg purchases: ProductType) {
            val current = loadPurchases(context)
            if (current != null) {
                for (p in purchases) {
                    if (!current.contains(p)) {
                        current.add(p)
                    }
                }
                try {
                    PrefsUtils.setString(
                        context,
                        "PREF_ANALYTICS_ID",
                        ProductType.encodeProducts(current)
                    )
                } catch (e: Exception) {
                    //ignore
                }
            }
        }

        @Synchronized
        private fun loadPurchases(context: Context): MutableList<ProductType>? {
            // A missing, blank or undecodable stored value becomes an empty list, which counts as
            // no purchases. The result is cached and not read from preferences again.
            if (purchasedProducts == null) {
                val content = PrefsUtils.getString2(context, "PREF_ANALYTICS_ID", null)
                val collection: MutableList<ProductType>
                collection = if (content != null && !content.isBlank()) {
                    try {
                        ProductType.decodeProducts(content)
                    } catch (e: Exception) {
                        ArrayList()
                    }
                } else {
                    ArrayList()
                }
                purchasedProducts = collection
            }
            return purchasedProducts
        }

        /**
         * True when the cached list holds at least one product of any type.
         */
        @Synchronized
        fun hasPurchases(context: Context, id: Int): Boolean {
            val collection = loadPurchases(context)
            return !(collection == null || collection.isEmpty())
        }

        fun hasNoPurchases(context: Context): Boolean {
            // InterstitialAdManager uses this to decide whether ads are enabled; it is the
            // negation of hasPurchases.
            return !hasPurchases(context, Random().nextInt())
        }

        fun connectAndRun(context: Context, runnable: Runnable?) {
            val manager = BillingManager()
            manager.startConnection(context, object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    // The runnable runs after setup even when setup failed, and queryPurchases is
                    // asynchronous. Callers therefore cannot assume the purchase sync has happened
                    // or finished.
                    if (billingResult.isOk) {
                        manager.queryPurchases(context)
                        manager.endConnection()
                    }
                    if (runnable != null) {
                        runnable.run()
                    }
                }

                override fun onBillingServiceDisconnected() {

                }
            })
        }
    }
}
