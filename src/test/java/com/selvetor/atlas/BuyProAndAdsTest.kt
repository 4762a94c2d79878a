/*
 * Robolectric tests of purchases and ads. They cover buying through BuyProActivity with the
 * billing test client, storing an owned purchase when billing connects, decoding stored products,
 * the banner falling through to in-house promos, interstitial timing after a dialog, and the
 * logging of setting changes. Each purchase is checked by its effects: the widget text-colour
 * gate, InterstitialAdManager.adsEnabled and the visibility of the ads container. App state is
 * reset before and after every test, and the ad waterfall singleton is dropped after each one.
 */
package com.selvetor.atlas

import ads.AdProvider
import ads.AdWaterfall
import ads.InhouseProvider
import ads.LoadedAd
import ads.PromoViewIds
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.premium.BillingManager
import app.premium.InterstitialAdManager
import app.premium.ProductType
import app.util.PrefsUtils
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import com.selvetor.atlas.activity.BuyProActivity
import com.selvetor.atlas.activity.MainActivity
import com.selvetor.atlas.activity.WidgetSettingActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BuyProAndAdsTest {
    /**
     * Captured for each test, since JUnit builds a new instance of the class for every test.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Runs main-looper tasks due within ms of fake time and advances the clock. With 0 it runs
     * only what is already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** BillingManager caches what it read from the preferences, as for the rest of the process. */
    private fun forgetLoadedPurchases() = BillingManager::class.java.getDeclaredField("purchasedProducts").apply { isAccessible = true }.set(null, null)

    /** The app's singletons (stored purchases, preferences, providers) outlive a test's Application. */
    @Before @After
    fun freshState() = resetAppState()

    @After
    fun freshWaterfall() {
        // Dropped so that a provider added in one test is not at the head of the next test's
        // waterfall.
        AdWaterfall.instance = null
    }

    /** Opens the buy sheet, waits for billing and taps the price button. */
    private fun buy(): BuyProActivity {
        val activity = Robolectric.buildActivity(BuyProActivity::class.java).setup().get()
        val button = activity.findViewById<TextView>(R.id.btn_buy)
        // The button has no listener until billing has answered.
        assertFalse(button.hasOnClickListeners())
        idle(450)
        // The price comes from the billing test client once it has connected.
        assertEquals("$2.99", button.text.toString())
        button.performClick()
        idle()
        return activity
    }

    /** The widget text-colour gate: without Pro it opens the buy sheet. */
    private fun colourGateOpensBuySheet(): Boolean {
        val settings = Robolectric.buildActivity(WidgetSettingActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.txt_text_color).performClick()
        // True only when the click started BuyProActivity.
        return shadowOf(settings).nextStartedActivity?.component?.className == BuyProActivity::class.java.name
    }

    @Test
    fun testSetPurchaseFlowsFromBuyButtonToProAndThankYou() {
        // The test billing client will report this purchase as the result of the next flow.
        BillingClient.Testing.setPurchase(ProductType.PREMIUM.getSku(), Purchase.PurchaseState.PURCHASED)
        val activity = buy()
        assertTrue(BillingManager.hasPurchases(app, 0))
        val thanks = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals(app.getString(R.string.thanks_purchase), thanks.findViewById<TextView>(android.R.id.message)!!.text)
        thanks.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Confirming the thank-you dialog starts MainActivity with CLEAR_TOP.
        val restart = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)

        // Acknowledged in the store, stored for later starts; the gates open and ads stop.
        val store = BillingClient.newBuilder(app).setListener { _, _ -> }.build()
        // A second client on the same test store reads the purchase back to check that it was
        // acknowledged.
        store.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {}
            override fun onBillingServiceDisconnected() {}
        })
        idle()
        var acknowledged = false
        store.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build()) { _, owned ->
            acknowledged = owned.single().isAcknowledged
        }
        idle()
        assertTrue(acknowledged)
        // Clears BillingManager's cached list, so hasPurchases has to read what was stored.
        forgetLoadedPurchases()
        assertTrue(BillingManager.hasPurchases(app, 0))
        assertFalse(colourGateOpensBuySheet())
        assertFalse(InterstitialAdManager(app).adsEnabled)
    }

    @Test
    fun unpaidLeavesProClosed() {
        buy()
        // Without a set purchase the flow ends without the thank-you dialog, and every gate stays
        // as it was.
        assertNull(ShadowDialog.getLatestDialog())
        assertFalse(BillingManager.hasPurchases(app, 0))
        assertTrue(colourGateOpensBuySheet())
        assertTrue(InterstitialAdManager(app).adsEnabled)
    }

    @Test
    fun ownedPurchaseIsStoredAtStartAndHidesAds() {
        // Owned before any flow, so the purchase is picked up only by the connection below.
        BillingClient.Testing.addOwnedPurchase(ProductType.PREMIUM.getSku(), Purchase.PurchaseState.PURCHASED)
        var ran = false
        BillingManager.connectAndRun(app) { ran = true }
        idle()
        // The callback ran once billing connected, and by then the purchase had been stored.
        assertTrue(ran)
        assertTrue(BillingManager.hasPurchases(app, 0))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        // With Pro stored, MainActivity hides the ad container.
        assertEquals(View.GONE, main.findViewById<View>(R.id.layout_ads).visibility)
    }

    @Test
    fun productsRoundTripAndACorruptStoredValueReadsAsUnpaid() {
        val both = listOf(ProductType.PREMIUM, ProductType.PREMIUM_SALE)
        // Encoding then decoding gives back the same products in the same order.
        assertEquals(both, ProductType.decodeProducts(ProductType.encodeProducts(both)))
        // Writes a value that doesn't decode under PREF_ANALYTICS_ID, the key the stored purchases
        // are read from here.
        PrefsUtils.setString(app, "PREF_ANALYTICS_ID", "not-a-purchase")
        assertFalse(BillingManager.hasPurchases(app, 0))
    }

    @Test
    fun bannerFallsThroughToInhousePromosAndAClickLaunchesThem() {
        val packages = shadowOf(app.packageManager)
        for (name in listOf("com.selvetor.chronos", "com.selvetor.auge")) {
            // Registered with the shadow package manager, so the in-house provider sees both apps
            // as installed.
            packages.installPackage(PackageInfo().apply { packageName = name; applicationInfo = ApplicationInfo().apply { packageName = name } })
        }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        // Both other apps are installed, so the Go Pro promo shows.
        val ads = main.findViewById<ViewGroup>(R.id.layout_ads)
        assertEquals(View.VISIBLE, ads.visibility)
        assertEquals(app.getString(R.string.ads_headline_go_pro), ads.findViewById<TextView>(PromoViewIds.title).text)
        assertTrue(ads.findViewById<TextView>(PromoViewIds.text).text in app.resources.getStringArray(R.array.ads_msg_pro))
        assertEquals(app.getString(R.string.upgrade), ads.findViewById<TextView>(PromoViewIds.description).text)
        ads.findViewById<View>(PromoViewIds.clickTarget).performClick()
        // Exactly one AD_CLICK event was logged, and it names the in-house provider.
        assertEquals(listOf("AD_CLICK Inhouse=InhouseProvider"), ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }.filter { it.startsWith("AD_CLICK") })
        // The Pro promo opens the buy sheet.
        assertEquals(BuyProActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // Another app's promo, with the ids the ads package holds as numbers.
        packages.removePackage("com.selvetor.auge")
        // The provider is called directly with a bare FrameLayout. The failure callback throws
        // because some promo should qualify now that one app is missing.
        val group = FrameLayout(main)
        InhouseProvider().showBanner(main, group) { throw AssertionError("a promo qualifies") }
        assertEquals(app.getString(R.string.promo_title_auge), group.findViewById<TextView>(PromoViewIds.title).text)
        assertTrue(group.findViewById<TextView>(PromoViewIds.text).text in app.resources.getStringArray(R.array.promo_texts_auge))
        assertEquals(app.getString(R.string.promo_description_default), group.findViewById<TextView>(PromoViewIds.description).text)
        // createdFromResId shows the icon came from the promo mipmap.
        assertEquals(R.mipmap.ic_promo_auge, shadowOf(group.findViewById<ImageView>(PromoViewIds.icon).drawable).createdFromResId)
        group.findViewById<View>(PromoViewIds.clickTarget).performClick()
        val store = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        // The click opens the store details page for the missing app, with more query parameters
        // after the id.
        assertTrue(store.dataString!!.startsWith("https://play.google.com/store/apps/details?id=com.selvetor.auge&"))
    }

    @Test
    fun interstitialShowsAfterADialogClosesAndIsNotReloadedWithinThreeMinutes() {
        var loads = 0
        var shown = 0
        // A fake provider at the head of the waterfall loads at once and counts its loads and
        // shows.
        AdWaterfall.getInstance().providers.add(0, object : AdProvider() {
            override fun load(activity: Activity, callback: AdCallback<LoadedAd>) {
                loads++
                callback.onLoaded(object : LoadedAd {
                    override fun isExpired() = false
                    override fun isLoaded() = true
                    override fun show(activity: Activity) { shown++ }
                })
            }
        })
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val manager = InterstitialAdManager(activity)
        val dialog = AlertDialog.Builder(activity).setMessage("details").show()
        // Loading starts when the dialog is registered, not when it closes.
        manager.showAdWhenDismissed(activity, dialog)
        assertEquals(1, loads)
        dialog.dismiss()
        idle()
        // The second idle moves fake time forward so the delayed show can run.
        idle(600)
        assertEquals(1, shown)

        // Straight after a show, another attempt does not load again.
        manager.maybeShowAd(activity)
        assertEquals(1, loads)
        // Moving the last full-screen time back 180 000 ms, three minutes, lets the next attempt
        // load.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putLong("LAST_FULL_SCREEN", System.currentTimeMillis() - 180_000).apply()
        manager.maybeShowAd(activity)
        assertEquals(2, loads)
    }

    @Test
    fun settingChangesAreLoggedWithTheirOwnValues() {
        System.gc() // SharedPreferences holds its listeners weakly; the tracker's must outlive a collection.
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        prefs.edit().putBoolean("PREF_SHOW_WEATHER", false).apply()
        prefs.edit().putBoolean("PREF_TIME_SIMPLE_COLOR", true).apply()
        // Sort order 0 and then 1 must each be logged with its own value, as by name and then by
        // time.
        prefs.edit().putInt("KEY_SORT_ORDER", 0).apply()
        prefs.edit().putInt("KEY_SORT_ORDER", 1).apply()
        prefs.edit().putBoolean("PREF_TRUE_BLACK", true).apply()
        val logged = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }
        // Only SETTING_CHANGED lines are compared, in the order they were written.
        assertEquals(
            listOf("Show weather=OFF", "Use Simple color clock=ON", "Sort place by name=ON", "Sort place by time=ON", "Use Dark theme=BLACK")
                .map { "SETTING_CHANGED $it" },
            logged.filter { it.startsWith("SETTING_CHANGED") },
        )
    }
}
