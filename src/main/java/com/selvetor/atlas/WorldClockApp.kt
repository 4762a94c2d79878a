/*
 * Sets up the application at startup. It sets a default temperature-unit preference, registers the
 * ad providers in the waterfall and reports their clicks to analytics. It then loads places and
 * time labels and starts the maps renderer. A locale-change receiver reloads the time labels so
 * they follow the new language.
 */
package com.selvetor.atlas

import ads.AdClickListener
import ads.AdMobProvider
import ads.AdWaterfall
import ads.FacebookProvider
import ads.InhouseProvider
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import app.core.BaseApplication
import app.place.PlaceLoader
import app.premium.AnalyticsTracker
import app.settings.TimeLabels
import app.util.Callback
import app.util.PrefsUtils
import com.selvetor.atlas.activity.BuyProActivity
import com.google.android.gms.maps.MapsInitializer
import java.util.Locale

class WorldClockApp : BaseApplication() {
    override fun onCreate() {
        super.onCreate()
        // Written only when the key is absent, so a user's later choice is never overwritten. The
        // default is true only for a US locale country: en_US gives true, en_GB gives false.
        if (!PrefsUtils.contains(this, "PREF_F_DEGREE")) {
            PrefsUtils.setBoolean(this, "PREF_F_DEGREE", "US" == Locale.getDefault().country)
        }
        val adWaterfall = AdWaterfall.getInstance()
        adWaterfall.initialize(this)
        adWaterfall.addProvider(
            AdMobProvider().setBannerId("ADMOB_BANNER_AD_UNIT_ID")
                .setNativeId("ADMOB_NATIVE_AD_UNIT_ID")
                .setInterstitialId("ADMOB_INTERSTITIAL_AD_UNIT_ID")
        )
        adWaterfall.addProvider(
            FacebookProvider().setBannerId("FACEBOOK_BANNER_PLACEMENT_ID")
                .setNativeId("FACEBOOK_NATIVE_PLACEMENT_ID")
                .setInterstitialId("FACEBOOK_INTERSTITIAL_PLACEMENT_ID")
        )
        adWaterfall.addProvider(
            InhouseProvider().addPromo(
                InhouseProvider.InhousePromo()
                    .setIconRes(R.mipmap.ic_launcher_globe)
                    .setTitleRes(R.string.ads_headline_go_pro)
                    .setArrayRes(R.array.ads_msg_pro)
                    .setDescriptionRes(R.string.upgrade)
                    .setIntent(
                        Intent(
                            this,
                            BuyProActivity::class.java,
                        ),
                    ),
            ),
        )
        // Clicks on any provider's ads are reported as analytics events.
        val adClickListener = AdClickListener { context, clicked, type ->
            AnalyticsTracker.logEventWithLabel(context, "AD_CLICK", type.name, clicked.javaClass.simpleName)
        }
        // The listener is attached only to providers present at this point, so a provider added to
        // the waterfall later gets no click reporting.
        for (provider in adWaterfall.providers) provider.clickListener = adClickListener
        AnalyticsTracker.createTracker(this)
        AnalyticsTracker.registerPreferenceListener(this)
        // Place loading takes a no-op callback, so nothing here waits for or reacts to its result.
        PlaceLoader.loadPlaces(this, Callback.NoOpCallback())
        TimeLabels.loadLabels(this)
        // Registered from the application for the life of the process, and not unregistered in
        // this code.
        registerReceiver(
            LocaleChangeReceiver(),
            IntentFilter(Intent.ACTION_LOCALE_CHANGED),
        )
        MapsInitializer.initialize(
            applicationContext,
            MapsInitializer.Renderer.LATEST,
        ) { _: MapsInitializer.Renderer ->
            // The renderer actually chosen is not used.
        }
    }

    class LocaleChangeReceiver : BroadcastReceiver() {
        override fun onReceive(
            context: Context,
            intent: Intent,
        ) {
            // Runs on each locale change so labels from the previous language are replaced.
            TimeLabels.loadLabels(context)
        }
    }
}
