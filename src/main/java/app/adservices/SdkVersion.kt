package app.adservices

import android.annotation.SuppressLint
import android.os.Build
import android.os.ext.SdkExtensions

object SdkVersion {
    /**
     * The AdServices extension version of this device; 0 below API 30, where there are no SDK
     * extensions. Read on every access.
     */
    val version: Int
        @SuppressLint("NewApi", "ClassVerificationFailure")
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            SdkExtensions.getExtensionVersion(SdkExtensions.AD_SERVICES)
        } else {
            0
        }
}
