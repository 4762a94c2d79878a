package com.selvetor.atlas

import app.place.AppDatabase
import app.place.PlaceLoader
import app.premium.BillingManager
import app.settings.Preferences
import com.android.billingclient.api.BillingClient
import org.robolectric.util.ReflectionHelpers
import weather2.WeatherReporter

/**
 * Robolectric gives each test a new Application and data directory, but the app's singletons live as long
 * as the test JVM. Called before and after a test, this starts it as a fresh install that has bought nothing.
 */
fun resetAppState() {
    Preferences.clear()
    for ((cls, field) in listOf(AppDatabase::class.java to "instance", WeatherReporter::class.java to "instance",
            BillingManager::class.java to "purchasedProducts", PlaceLoader::class.java to "cities"))
        ReflectionHelpers.setStaticField(cls, field, null)
    BillingClient.Testing.reset()
}
