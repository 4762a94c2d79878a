package app.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

object IntentUtils {
    /**
     * Opens the store app on the package's page, or the store's web page when no store app is
     * installed.
     */
    fun openMarketListing(activity: Activity, packageName: String) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (e: ActivityNotFoundException) {
            openUrl(activity, "https://play.google.com/store/apps/details?id=$packageName")
        }
    }

    /**
     * Starts a mail app with the address and subject filled in.
     */
    fun sendEmail(activity: Activity, address: String, subject: String) {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null))
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(address))
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        activity.startActivity(intent)
    }

    fun openUrl(activity: Activity, url: String) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
