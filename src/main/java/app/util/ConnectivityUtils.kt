/*
 * Answers two yes/no device questions from system services: whether the active network is
 * connected and whether a location provider is on.
 */
package app.util

import android.content.Context
import android.location.LocationManager
import android.net.ConnectivityManager

object ConnectivityUtils {
    @Suppress("DEPRECATION")
    fun isNetworkConnected(context: Context): Boolean {
        // A missing ConnectivityManager or no active network both count as not connected.
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val info = manager?.activeNetworkInfo
        return info != null && info.isConnected
    }

    /**
     * True when either the GPS or the network location provider is switched on.
     */
    fun isLocationEnabled(context: Context): Boolean {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return false
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }
}
