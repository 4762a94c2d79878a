/*
 * Adds an isOk check that is true only for the OK billing response code.
 */
package app.premium

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult

val BillingResult.isOk: Boolean
    get() = responseCode == BillingClient.BillingResponseCode.OK
