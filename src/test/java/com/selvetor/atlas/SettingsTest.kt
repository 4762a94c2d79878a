/*
 * Exercises the settings screen, the contact screen and their side effects through Robolectric.
 * Settings are mostly reached through settingsFromMenu, which clicks the main screen's menu item
 * and builds SettingActivity from the intent that click started, so the screen receives that
 * intent. Preference rows are found by key through the PreferenceGroupAdapter and scrolled into
 * view before their views are read, list dialogs are answered through pickInDialog, and results
 * are checked in default SharedPreferences and in the intents each activity records as started.
 * resetAppState runs before and after every test, and coarse location permission is granted before
 * each test.
 */
package com.selvetor.atlas

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroupAdapter
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import androidx.recyclerview.widget.RecyclerView
import app.settings.Preferences
import app.util.ColorMath
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.selvetor.atlas.activity.BuyProActivity
import com.selvetor.atlas.activity.ContactActivity
import com.selvetor.atlas.activity.MainActivity
import com.selvetor.atlas.activity.SettingActivity
import com.selvetor.atlas.activity.WidgetSettingActivity
import com.selvetor.atlas.widget.WidgetUpdaterReceiver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The preference screen stores its values in the default shared preferences, so the tests
     * write and read the same keys there directly.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun freshState() {
        resetAppState()
        // Granted before any activity is built, so every screen these tests start already holds
        // coarse location permission.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    @After
    fun forgetPurchases() = resetAppState()

    /**
     * setup takes the activity through create, start and resume; the looper is then drained so
     * posted work has run before the caller asserts.
     */
    private fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).setup().get().also { looper.idle() }

    /** The settings screen as the main screen's menu opens it. */
    private fun settingsFromMenu(): ActivityController<SettingActivity> {
        val main = start(MainActivity::class.java)
        shadowOf(main).clickMenuItem(R.id.action_settings)
        // nextStartedActivity consumes the recorded intent, so the main screen's settings intent
        // is not seen again by later nextStartedActivity checks.
        return Robolectric.buildActivity(SettingActivity::class.java, shadowOf(main).nextStartedActivity).setup().also { looper.idle() }
    }

    private fun fragment(activity: SettingActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.layout_fragment) as PreferenceFragmentCompat

    private fun row(activity: SettingActivity, key: String): View {
        val list: RecyclerView = fragment(activity).listView
        // The adapter maps a preference key to its list position.
        val pos = (list.adapter as PreferenceGroupAdapter).getPreferenceAdapterPosition(key)
        // A row's view holder exists only once it is laid out, so the list is scrolled to the row
        // and the looper drained; the !! below fails if the row is still not bound after that.
        list.scrollToPosition(pos)
        looper.idle()
        return list.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    private fun pickInDialog(position: Int) {
        // Drained first so the dialog opened by the row click is showing before it is read.
        looper.idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, position, position.toLong())
        looper.idle()
    }

    private fun placeNames(main: MainActivity): List<String> {
        val list = main.findViewById<RecyclerView>(R.id.recycler_places)
        // Only attached rows are read, in on-screen order.
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.city_name).text.toString() }
    }

    @Test
    fun summariesFollowStoredValues() {
        // commit writes synchronously, so the screen built next reads 30 for its summary.
        prefs.edit().putString("PREF_SCROLLING_INTERVAL", "30").commit()
        val controller = settingsFromMenu()
        val activity = controller.get()
        fun summary(key: String) = row(activity, key).findViewById<TextView>(R.id.text_custom_summary).text.toString()
        assertEquals("System default", summary("PREF_TIME_FORMAT"))
        assertEquals("30 minutes", summary("PREF_SCROLLING_INTERVAL"))
        assertEquals("1.8.231201", summary("PREF_VERSION"))
        row(activity, "PREF_TIME_FORMAT").performClick()
        // Position 2 in the time format dialog is the 24-hour choice.
        pickInDialog(2)
        assertEquals("24H", summary("PREF_TIME_FORMAT"))
        // The translucent contact screen over it only pauses the settings screen.
        row(activity, "PREF_CONTACT").performClick()
        // Brings the controller back to resumed, as it would be once the contact screen closes,
        // before the next row is clicked.
        controller.pause().resume()
        row(activity, "PREF_SCROLLING_INTERVAL").performClick()
        pickInDialog(0)
        assertEquals("5 minutes", summary("PREF_SCROLLING_INTERVAL"))
        // The interval is stored as a string, so 5 minutes is kept as "5".
        assertEquals("5", prefs.getString("PREF_SCROLLING_INTERVAL", null))
    }

    @Test
    fun weatherIsRefusedWithoutProAndAcceptedWithAPurchase() {
        val activity = settingsFromMenu().get()
        val weather = fragment(activity).findPreference<SwitchPreferenceCompat>("PREF_SHOW_WEATHER")!!
        // Before Pro, the weather switch shows an icon; after the purchase it shows none.
        assertNotNull(weather.icon)
        row(activity, "PREF_SHOW_WEATHER").performClick()
        assertEquals(BuyProActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The switch is refused both in the view and in storage.
        assertFalse(weather.isChecked)
        assertFalse(prefs.getBoolean("PREF_SHOW_WEATHER", false))

        // The store reports an owned purchase; the main screen's start stores it.
        BillingClient.Testing.addOwnedPurchase("premium", Purchase.PurchaseState.PURCHASED)
        // A second menu run builds a new main screen, which records the purchase; the first
        // activities are not reused.
        val paid = settingsFromMenu().get()
        assertNull(fragment(paid).findPreference<SwitchPreferenceCompat>("PREF_SHOW_WEATHER")!!.icon)
        row(paid, "PREF_SHOW_WEATHER").performClick()
        // Null means the paid click started no activity.
        assertNull(shadowOf(paid).nextStartedActivity)
        assertTrue(prefs.getBoolean("PREF_SHOW_WEATHER", false))
    }

    @Test
    fun homeListHoldsTheTimeZonesAndTheChoiceShowsOnTheMainScreen() {
        val activity = settingsFromMenu().get()
        val home = fragment(activity).findPreference<ListPreference>("PREF_HOME_TIMEZONE")!!
        // 39 entries: "None" followed by 38 zone entries.
        assertEquals(39, home.entries.size)
        assertEquals("None", home.entries[0])
        assertEquals("", home.entryValues[0])
        assertEquals("(GMT-12:00) Baker Island", home.entries[1])
        // entries and entryValues are parallel arrays, so the index found in the values is the
        // matching label's index and also the dialog row to click.
        val tokyo = home.entryValues.indexOf("Asia/Tokyo")
        assertEquals("(GMT+09:00) Tokyo, Seoul", home.entries[tokyo])
        row(activity, "PREF_HOME_TIMEZONE").performClick()
        pickInDialog(tokyo)
        assertEquals("Asia/Tokyo", prefs.getString("PREF_HOME_TIMEZONE", null))
        // Like the layout options, the choice restarts the main screen the user goes back to.
        val restart = shadowOf(activity).nextStartedActivity
        // The restart intent clears the activities above the main screen.
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        // Started from the restart intent, the main screen lists the home row right after My
        // location.
        assertEquals(listOf("My location", "Home"), placeNames(start(MainActivity::class.java, restart)).take(2))
    }

    @Test
    fun layoutOptionsRestartTheMainScreenWithTheChange() {
        val activity = settingsFromMenu().get()
        // Each click turns one switch on, and nextStartedActivity is read for each key, so every
        // toggle must start its own restart.
        val restarts = listOf("PREF_COMPACT", "PREF_TRUE_BLACK", "PREF_SHOW_DAY").map { key ->
            row(activity, key).performClick()
            assertTrue(prefs.getBoolean(key, false))
            shadowOf(activity).nextStartedActivity
        }
        for (restart in restarts) {
            assertEquals(MainActivity::class.java.name, restart.component!!.className)
            assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        }
        // Only the last restart is launched, but all three keys are already true in preferences,
        // so that main screen shows all three changes.
        val main = start(MainActivity::class.java, restarts.last())
        assertEquals(Color.BLACK, Preferences.getColorFromAttr(main, R.attr.mainBgColor))
        val first = main.findViewById<RecyclerView>(R.id.recycler_places).getChildAt(0)
        // textSize is given in pixels, not sp.
        assertEquals(15f, first.findViewById<TextView>(R.id.city_name).textSize)
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.city_day_full).visibility)
    }

    @Test
    fun entriesOpenTheirScreensChangesRefreshWidgetsAndUpLeaves() {
        val controller = settingsFromMenu()
        val activity = controller.get()
        val bg = Preferences.getColorFromAttr(activity, R.attr.mainBgColor)
        // Both system bars get the background colour multiplied by the same constant through
        // ColorMath.
        assertEquals(ColorMath.multiplyColors(bg, -0x222223), activity.window.statusBarColor)
        assertEquals(ColorMath.multiplyColors(bg, -0x222223), activity.window.navigationBarColor)
        row(activity, "PREF_WIDGET_CONFIG").performClick()
        assertEquals(WidgetSettingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        row(activity, "PREF_CONTACT").performClick()
        assertEquals(ContactActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        controller.pause().resume()
        // Earlier broadcasts are cleared so the check below sees only what the leading zero click
        // sends.
        shadowOf(app).clearBroadcastIntents()
        row(activity, "PREF_LEADING_ZERO").performClick()
        // Toggling the leading zero sends a broadcast addressed to WidgetUpdaterReceiver.
        assertTrue(shadowOf(app).broadcastIntents.any { it.component?.className == WidgetUpdaterReceiver::class.java.name })
        // The up button finishes the settings screen.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun contactButtonsAnimateInAndStartTheirIntents() {
        val activity = start(ContactActivity::class.java)
        // One second of looper time lets the buttons' fade-in reach full alpha, which the loop
        // checks before each click.
        looper.idleFor(Duration.ofSeconds(1))
        val expected = mapOf(
            R.id.btn_contact_mail to "mailto:contact@exampledev.example",
            R.id.btn_contact_rate to "market://details?id=com.selvetor.atlas",
            R.id.btn_contact_facebook to "http://facebook.com/exampledev",
            R.id.btn_contact_twitter to "https://twitter.com/exampledev")
        for ((id, uri) in expected) {
            val button = activity.findViewById<View>(id)
            assertEquals(1f, button.alpha)
            button.performClick()
            val intent = shadowOf(activity).nextStartedActivity
            // Mail uses SENDTO; the other buttons use VIEW.
            assertEquals(if (id == R.id.btn_contact_mail) Intent.ACTION_SENDTO else Intent.ACTION_VIEW, intent.action)
            // The data string is decoded before comparison, so encoded characters do not cause a
            // mismatch.
            assertEquals(uri, Uri.decode(intent.dataString))
        }
        // Tapping the background starts closing, but the screen finishes only after the looper
        // advances again.
        activity.findViewById<View>(R.id.layout_root).performClick()
        assertFalse(activity.isFinishing)
        looper.idleFor(Duration.ofSeconds(1))
        assertTrue(activity.isFinishing)
    }
}
