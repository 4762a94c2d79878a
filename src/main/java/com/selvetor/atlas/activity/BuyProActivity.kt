/*
 * Shows a purchase screen for the premium product, anchored to the bottom of the screen. After a
 * short delay it connects to billing. Only a successful setup registers this activity for purchase
 * updates and queries the product's details. The product's price then becomes the buy button's
 * text and enables its click, which launches the purchase flow. Completed purchases are
 * acknowledged and saved, and a thanks dialog restarts the main screen; destroying the activity
 * ends the connection and removes the listener.
 */
package com.selvetor.atlas.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.premium.BillingManager
import app.premium.ProductType
import app.premium.isOk
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.selvetor.atlas.R

class BuyProActivity :
    AppCompatActivity(),
    View.OnClickListener,
    PurchasesUpdatedListener {
    private val billingManager = BillingManager()
    private val selectedProduct: ProductType = ProductType.PREMIUM

    override fun onCreate(savedInstanceState: Bundle?) {
        overridePendingTransition(R.anim.dialog_show, R.anim.dialog_hide)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.acitivty_buy_pro)

        val window = window
        if (window != null) {
            val params = window.attributes
            if (params != null) {
                // Anchors the dialog-style window to the bottom edge.
                params.gravity = Gravity.BOTTOM
            }
        }

        // The Handler binds to the looper of the thread running onCreate, so billing starts on the
        // main thread about 450 ms after creation.
        Handler().postDelayed(
            {
                startBillingConnection()
            },
            450,
        )
    }

    override fun onDestroy() {
        billingManager.endConnection()
        billingManager.removeListener(this)
        super.onDestroy()
    }

    private fun queryProductDetails() {
        billingManager.querySkuDetails(selectedProduct.getSku()) { result, details -> showBuyButtonPrice(result, details) }
    }

    private fun startBillingConnection() {
        billingManager.startConnection(
            this,
            object : BillingClientStateListener {
                // Disconnection is ignored; no reconnect is attempted here.
                override fun onBillingServiceDisconnected() {}

                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        // The purchase listener is added only after an OK setup, so a failed setup
                        // leaves this activity without purchase updates.
                        billingManager.addListener(this@BuyProActivity)
                        queryProductDetails()
                    }
                }
            },
        )
    }

    override fun onClick(v: View) {
        billingManager.launchPurchaseFlow(this, selectedProduct.getSku())
    }

    private fun showBuyButtonPrice(
        result: BillingResult,
        details: List<SkuDetails>?,
    ) {
        // Until this succeeds with at least one detail, the button has no click listener and the
        // purchase flow cannot start. Only the first detail's price is shown.
        if (result.isOk && !details.isNullOrEmpty()) {
            val btnBuy = findViewById<TextView>(R.id.btn_buy)
            btnBuy.text = details[0].price
            btnBuy.setOnClickListener(this@BuyProActivity)
        }
    }

    override fun onPurchasesUpdated(
        result: BillingResult,
        purchases: List<Purchase>?,
    ) {
        if (result.isOk && !purchases.isNullOrEmpty()) {
            for (purchase in purchases) {
                // Pending or unspecified purchases are skipped, so they are neither acknowledged
                // nor saved.
                if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) continue
                billingManager.acknowledgeIfNeeded(this, purchase)
                for (sku in purchase.products) {
                    // Each product id in the purchase is mapped back to a ProductType, and ids
                    // with no match are ignored.
                    ProductType.fromSku(sku)?.let { BillingManager.savePurchases(this, it) }
                }
            }

            // Shown whenever the result is OK and the list is non-empty, even if every purchase
            // was skipped as not yet purchased.
            AlertDialog
                .Builder(this)
                .setMessage(R.string.thanks_purchase)
                .setPositiveButton(
                    android.R.string.ok,
                    object : DialogInterface.OnClickListener {
                        override fun onClick(
                            dialog: DialogInterface,
                            which: Int,
                        ) {
                            dialog.dismiss()
                            restartMain(this@BuyProActivity)
                        }

                        private fun restartMain(activity: Activity) {
                            val intent = Intent(activity, MainActivity::class.java)
                            // CLEAR_TOP with NEW_TASK brings MainActivity up with the activities
                            // above it cleared, so the purchase screen leaves the back stack.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            activity.startActivity(intent)
                            activity.overridePendingTransition(
                                android.R.anim.fade_in,
                                android.R.anim.fade_out,
                            )
                        }
                    },
                ).setCancelable(false)
                .create()
                .show()
        }
    }
}
