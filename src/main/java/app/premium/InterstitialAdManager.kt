/*
 * Loads and shows full-screen ads through the ad waterfall, but only for users without purchases.
 * maybeShowAd starts a load only when at least three minutes have passed since the last display
 * (or when forced) and no ad is ready or already loading. The loaded ad is kept in a companion
 * soft reference shared by all managers. When a dialog passed to showAdWhenDismissed closes,
 * showProgressDialog shows a progress dialog briefly and then the ready ad. showAdAndDismiss then
 * clears the ad and records the display time that gates the next load.
 */
package app.premium

import ads.AdProvider
import ads.AdWaterfall
import ads.LoadedAd
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import androidx.preference.PreferenceManager
import com.selvetor.atlas.R
import java.lang.ref.SoftReference

class InterstitialAdManager(context: Context) {
    /**
     * Read once at construction; refreshAdsEnabled must be called after a purchase for this
     * manager to see the change.
     */
    var adsEnabled: Boolean = BillingManager.hasNoPurchases(context)
        private set

    fun refreshAdsEnabled(context: Activity) {
        adsEnabled = BillingManager.hasNoPurchases(context)
    }

    fun maybeShowAd(context: Activity, force: Boolean = false) {
        if (!adsEnabled) return
        var show = false
        val lastDisplay = PreferenceManager.getDefaultSharedPreferences(context).getLong("LAST_FULL_SCREEN", 0)
        val diff = System.currentTimeMillis() - lastDisplay
        // With no stored time, lastDisplay is 0, so the first check passes. A display 100 seconds
        // ago gives a diff of 100000, below 180000, so no load starts.
        if ((diff >= 180000) || force) show = true

        if (show) {
            // loadCallback also serves as an in-flight flag, so a second call while a load is
            // running starts nothing.
            if (!isAdReady() && loadCallback == null) {
                loadedAd = null

                loadCallback =
                    AdCallbackDelegate(object : AdProvider.AdCallback<LoadedAd> {
                        override fun onLoaded(result: LoadedAd) {
                            // The soft reference lets the system reclaim the ad under memory
                            // pressure, after which isAdReady reports false.
                            loadedAd = SoftReference(result)
                            loadCallback = null
                        }

                        override fun onFailed() {
                            loadCallback = null
                        }
                    })
                AdWaterfall.getInstance().load(context, loadCallback)
            }
        }
    }

    fun showProgressInContainer(activity: Activity, container: ViewGroup) {
        if (adsEnabled) {
            container.visibility = View.VISIBLE
            activity.layoutInflater
                .inflate(R.layout.dialog_progress, container)

            AdWaterfall.getInstance().showBanner(activity, container)
        }
    }

    private var loadCallback: AdCallbackDelegate? = null

    fun showProgressDialog(context: Activity) {
        if (!adsEnabled) return
        if (isAdReady()) {
            val dialog = Dialog(context)
            dialog.setContentView(R.layout.dialog_progress)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.setCancelable(false)
            dialog.show()

            // The progress dialog stays up for 600 ms before the ad. Handler() binds to the
            // calling thread's looper, so this must run on a thread that has one.
            Handler().postDelayed({
                showAdAndDismiss(context, dialog)
            }, 600)
        }
    }

    fun showAdWhenDismissed(activity: Activity, dialog: Dialog, force: Boolean = false) {
        maybeShowAd(activity, force)
        // The dismiss listener stays until clearDismissListener is called, so every later dismiss
        // of this dialog can show a ready ad.
        dialog.setOnDismissListener { onDialogDismissed(this, activity, it) }
    }

    fun clearDismissListener(dialog: Dialog) {
        dialog.setOnDismissListener(null)
    }

    companion object {
        private var loadedAd: SoftReference<LoadedAd>? = null

        fun isAdReady(): Boolean {
            // The ad counts as ready only if the reference and its ad still exist, the ad reports
            // loaded, and it has not expired.
            return !(loadedAd == null || loadedAd?.get() == null ||
                    !loadedAd!!.get()!!.isLoaded || loadedAd!!.get()!!.isExpired)
        }

        fun onDialogDismissed(
            manager: InterstitialAdManager,
            activity: Activity,
            dialog: DialogInterface?
        ) {
            manager.showProgressDialog(activity)
        }

        fun showAdAndDismiss(context: Activity, dialog: Dialog) {
            if (isAdReady()) {
                loadedAd?.get()?.show(context)
            }
            // Cleared even when the ad was not ready, so an expired ad is dropped and the next
            // maybeShowAd can load a new one.
            loadedAd = null
            dialog.dismiss()
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("LAST_FULL_SCREEN", System.currentTimeMillis()).apply()
        }
    }

}
