package app.premium

import com.android.billingclient.api.BillingClient
import app.premium.BillingResult

val BillingResult.isOk: Boolean
    get() = responseCode == BillingClient.BillingResponseCode.OK
