/*
 * Drives MainActivity end to end under Robolectric on a 1000dp-tall screen, launching it through
 * the package's launcher intent and running the main looper by hand with idle. Each test starts
 * and ends with resetAppState, then may seed the database, preferences, permissions or a location
 * fix before launch. Helpers read the place list's laid-out rows by city name, drag the timeline
 * to a pixel offset, and type into search, whose results are published on the main looper after
 * the filter thread. Assertions check row order, converted clock text, stored ranks and time
 * zones, and the activities the menu starts.
 */
package com.selvetor.atlas

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import app.place.AppDatabase
import app.place.Place
import app.place.PlaceLoader
import app.settings.ListState
import app.settings.Preferences
import com.selvetor.atlas.activity.BuyProActivity
import com.selvetor.atlas.activity.MainActivity
import com.selvetor.atlas.activity.SettingActivity
import com.selvetor.atlas.views.TimelineView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * The h1000dp height leaves room for every row to be laid out as a child, which the row helpers
 * rely on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication() as WorldClockApp

    /**
     * Runs both before and after each test, so database and preference state does not leak between
     * tests.
     */
    @Before
    @After
    fun freshState() = resetAppState()

    private fun launch(): MainActivity {
        // The launcher intent must resolve to MainActivity; setup then takes the activity through
        // to resumed, and idle runs what it posted.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        idle()
        return activity
    }

    /**
     * Advances the main looper's clock by ms and runs whatever falls due; the default 0 runs only
     * tasks already pending.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Only laid-out children are returned, so rows scrolled off screen would be missing.
     */
    private fun rows(activity: MainActivity): List<View> {
        val list = activity.findViewById<RecyclerView>(R.id.recycler_places)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun names(activity: MainActivity) = rows(activity).map { it.findViewById<TextView>(R.id.city_name).text.toString() }

    /**
     * first throws NoSuchElementException when no row shows that name.
     */
    private fun row(activity: MainActivity, name: String) = rows(activity).first { it.findViewById<TextView>(R.id.city_name).text == name }

    private fun addBuiltIn(name: String) {
        val place = PlaceLoader.loadCities(app).first { it.name == name }.copy()
        AppDatabase.getInstance(app).insertPlace(place)
    }

    @Test
    fun newDatabaseShowsItsThreeRowsAndTapSelects() {
        val activity = launch()
        // A fresh database shows the current location row followed by the two stored places.
        assertEquals(listOf("My location", "Mountain View", "Tokyo"), names(activity))
        row(activity, "Tokyo").performClick()
        idle()
        assertEquals("Tokyo", activity.placeAdapter.selectedPlace!!.name)
        val mountainView = row(activity, "Mountain View").findViewById<TextView>(R.id.text_time_diff).text.toString()
        val now = ZonedDateTime.now()
        // Expected difference is the Los Angeles offset minus Tokyo's +9 hours: at UTC-7, (-25200
        // - 32400) / 3600 = -16, shown as "-16:00"; at UTC-8 it is "-17:00".
        val hours = (ZoneId.of("America/Los_Angeles").rules.getOffset(now.toInstant()).totalSeconds - 9 * 3600) / 3600
        assertEquals("-%02d:00".format(-hours), mountainView)
    }

    /** A finger drags the timeline to x and lets go; it snaps to the nearest 15 minutes. */
    private fun drag(activity: MainActivity, x: Int) {
        val scroll = activity.timelineScroll
        // While a finger is down, scrolling is expected to put the list into CONVERTING mode.
        scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        scroll.scrollTo(x, 0)
        idle()
        assertEquals(ListState.CONVERTING, activity.mode)
        // ACTION_CANCEL ends the touch; idling 1000 ms lets the snap begin.
        scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 10f, 10f, 0))
        idle(1000)
        // The host draws no frames: one frame's computeScroll finishes the snap's smooth scroll.
        scroll.computeScroll()
        idle(1000)
    }

    /** The converted clock of a row, for a time in Tokyo. */
    private fun assertConverted(activity: MainActivity, name: String, zone: String, hour: Int, minute: Int) {
        // Takes today in Tokyo at the given time and moves it to zone, shown in 12-hour form: hour
        // 0 gives (0 + 11) % 12 + 1 = 12, hour 13 gives 1. The minute comes from Tokyo, so zone
        // must differ by whole hours.
        val local = ZonedDateTime.now(ZoneId.of("Asia/Tokyo")).withHour(hour).withMinute(minute).withZoneSameInstant(ZoneId.of(zone))
        assertEquals("%d:%02d".format((local.hour + 11) % 12 + 1, minute), row(activity, name).findViewById<TextView>(R.id.digital_clock_converted).text.toString())
    }

    @Test
    fun scrollingTheTimelineConvertsAndBackReturnsToLiveClocks() {
        // Inserted before launch so London appears as a fourth row.
        addBuiltIn("London")
        val activity = launch()
        row(activity, "Tokyo").performClick()
        val scroll = activity.timelineScroll
        // 96 px an hour.
        fun dragTo(hour: Int, minute: Int) = drag(activity, 96 * hour + 96 * minute / 60)
        // 12-hour labels: both ends of the day are midnight.
        val labels = ArrayList<String>()
        // A canvas that only records drawText collects the labels in drawing order; indexes 0, 1,
        // 12, 13 and 24 are the hour marks checked below.
        activity.findViewById<TimelineView>(R.id.timeline).draw(object : Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { labels.add(text) }
        })
        assertEquals(listOf("12 AM", "1 AM", "12 PM", "1 PM", "12 AM"), listOf(0, 1, 12, 13, 24).map { labels[it] })
        // 8:53 is 96 * 8 + 96 * 53 / 60 = 768 + 84 = 852 px; quarter hours are 24 px, and 852 / 24
        // = 35.5 rounds to 36, so it snaps to 864, which is 9:00.
        dragTo(8, 53)
        assertEquals(96 * 9, scroll.scrollX)
        // 8:52 is 851 px, 35.46 quarters, so it snaps down to 35 * 24 = 840, which is 8:45.
        dragTo(8, 52)
        assertEquals(96 * 8 + 72, scroll.scrollX)
        assertConverted(activity, "London", "Europe/London", 8, 45)
        // Mountain View is 16 or 17 hours behind Tokyo, so 8:45 in Tokyo falls on the previous day
        // there.
        val mountainViewDay = row(activity, "Mountain View").findViewById<TextView>(R.id.city_day)
        assertEquals(View.VISIBLE, mountainViewDay.visibility)
        assertEquals("-1 day", mountainViewDay.text.toString())

        // Back leaves converting mode and brings the live clocks back.
        activity.onBackPressed()
        idle(1000)
        assertEquals(ListState.NORMAL, activity.mode)
        assertEquals(View.VISIBLE, row(activity, "London").findViewById<View>(R.id.digital_clock).visibility)
    }

    @Test
    @Config(qualifiers = "+hdpi")
    fun aTimeJustBeforeTheHourIsThatHour() {
        val activity = launch()
        row(activity, "Tokyo").performClick()
        // 144 px an hour: 1295 px is 8:59.6, which rounds to 9:00.
        drag(activity, 144 * 9 - 1)
        assertConverted(activity, "Mountain View", "America/Los_Angeles", 9, 0)
    }

    /** The number of results and the first one's row. */
    private fun search(activity: MainActivity, text: String): Pair<Int, View?> {
        // Setting the text starts the filter.
        activity.findViewById<EditText>(R.id.edit_search).setText(text)
        // The filter runs on its own thread and publishes on the main looper.
        val results = activity.findViewById<RecyclerView>(R.id.recycler_search)
        // Polls for about a second: each sleep gives the filter thread time to finish and each
        // idle delivers what it posted.
        repeat(50) { Thread.sleep(20); idle() }
        // The count comes from the adapter; the row is the first laid-out child, or null when
        // nothing is shown.
        return Pair(results.adapter!!.itemCount, results.getChildAt(0))
    }

    private fun nameOf(result: Pair<Int, View?>) = result.second!!.findViewById<TextView>(R.id.text_city_name).text.toString()

    @Test
    fun searchAddsACityByNameOrTagAndSwitchesSets() {
        val activity = launch()
        shadowOf(activity).clickMenuItem(R.id.action_add)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_search).visibility)

        // An empty query lists every loaded city.
        assertEquals(PlaceLoader.loadCities(app).size, search(activity, "").first)
        assertEquals(0, search(activity, "zzz").first)
        // Tokyo was stored by an earlier start, so it isn't offered again.
        assertEquals(0, search(activity, "tokyo").first)
        // "londr" matches through a tag rather than the name, and the single result shows as
        // "Londres".
        val tag = search(activity, "londr")
        assertEquals(Pair(1, "Londres"), Pair(tag.first, nameOf(tag)))
        val london = search(activity, "london")
        assertEquals(Pair(1, "London"), Pair(london.first, nameOf(london)))
        // Tapping the result adds London, returns to NORMAL mode and stores the place.
        london.second!!.performClick()
        idle()
        assertEquals(ListState.NORMAL, activity.mode)
        assertEquals(listOf("My location", "London", "Mountain View", "Tokyo"), names(activity))
        assertTrue(AppDatabase.getInstance(app).queryPlaces().any { it.name == "London" })
        shadowOf(activity).clickMenuItem(R.id.action_add)
        // Once stored, London is no longer offered.
        assertEquals(0, search(activity, "london").first)

        // Switching sets makes search offer entries such as "GMT+09:00".
        activity.findViewById<View>(R.id.btn_switch_set).performClick()
        assertEquals("GMT+09:00", nameOf(search(activity, "gmt+09:")))
    }

    @Test
    fun sortOrderFromTheMenuAndDragInManualOrder() {
        addBuiltIn("London")
        val activity = launch()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_places)
        assertEquals(listOf("My location", "London", "Mountain View", "Tokyo"), names(activity))
        assertEquals(0, list.itemDecorationCount)

        // Sorting by time zone stores sortOrder 1 and orders rows by offset, Mountain View then
        // London then Tokyo, with My location kept first.
        shadowOf(activity).clickMenuItem(R.id.action_sort_time_zone)
        idle()
        assertEquals(1, Preferences.getInstance(app).sortOrder)
        assertEquals(listOf("My location", "Mountain View", "London", "Tokyo"), names(activity))

        shadowOf(activity).clickMenuItem(R.id.action_sort_manual)
        idle()
        // The drag helper is attached only in manual order.
        assertEquals(1, list.itemDecorationCount)
        // Moves involving position 0, the My location row, are refused; moving Tokyo from 3 to 1
        // is accepted.
        assertFalse(activity.placeAdapter.onItemMove(0, 1))
        assertFalse(activity.placeAdapter.onItemMove(1, 0))
        assertTrue(activity.placeAdapter.onItemMove(3, 1))
        idle()
        assertEquals(listOf("My location", "Tokyo", "Mountain View", "London"), names(activity))
        // Stored ranks follow the new list positions, with My location counted as position 0.
        val ranks = AppDatabase.getInstance(app).queryPlaces().associate { it.name to it.rank }
        assertEquals(1, ranks["Tokyo"])
        assertEquals(3, ranks["London"])
        // In manual order a long press doesn't open the details sheet.
        assertFalse(row(activity, "Tokyo").performLongClick())

        // Each menu item starts its activity; nextStartedActivity takes the started intents in
        // turn.
        shadowOf(activity).clickMenuItem(R.id.action_settings)
        assertEquals(SettingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        shadowOf(activity).clickMenuItem(R.id.action_go_pro)
        assertEquals(BuyProActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun placesWithoutATimeZoneLoadUntilTheResolverGivesThemOne() {
        // Three places are stored with coordinates and no time zone; after launch the resolver is
        // expected to fill their zones.
        AppDatabase.getInstance(app).insertPlace(Place().apply { placeId = "ASSET/1"; name = "Lima"; latitude = -12.05f; longitude = -77.04f })
        AppDatabase.getInstance(app).insertPlace(Place().apply { placeId = "ASSET/2"; name = "Quito"; latitude = -0.22f; longitude = -78.51f })
        AppDatabase.getInstance(app).insertPlace(Place().apply { placeId = "ASSET/3"; name = "Accra"; latitude = 5.6f; longitude = -0.19f })
        val activity = launch()
        idle()
        assertEquals("America/Lima", AppDatabase.getInstance(app).queryPlaces().first { it.name == "Lima" }.timeZoneId)
        // All six rows appear, in name order after My location, so places that lacked a zone are
        // not dropped.
        assertEquals(listOf("My location", "Accra", "Lima", "Mountain View", "Quito", "Tokyo"), names(activity))
    }

    @Test
    fun aLastKnownFixUpdatesTheCurrentLocationRow() {
        // Both location permissions are granted so the activity may read the last known network
        // fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 48.85
            longitude = 2.35
        })
        val activity = launch()
        // The adapter's first place is the current location, updated from the fix and also saved
        // to the database.
        val current = activity.placeAdapter.places[0]
        assertTrue(current.isCurrentLocation)
        assertEquals(48.85f, current.latitude, 0.001f)
        val stored = AppDatabase.getInstance(app).queryPlaces().first { it.isCurrentLocation }
        assertEquals(2.35f, stored.longitude, 0.001f)
        assertEquals(View.VISIBLE, row(activity, "My location").findViewById<View>(R.id.text_time_diff).visibility)
    }

    @Test
    fun homePlaceIsShownOnlyForADifferingOffset() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // Etc/GMT is expected to match the current offset here, so no Home row appears;
        // Asia/Kolkata differs, so Home is listed after My location.
        prefs.edit().putString("PREF_HOME_TIMEZONE", "Etc/GMT").commit()
        assertEquals(listOf("My location", "Mountain View", "Tokyo"), names(launch()))
        prefs.edit().putString("PREF_HOME_TIMEZONE", "Asia/Kolkata").commit()
        assertEquals(listOf("My location", "Home", "Mountain View", "Tokyo"), names(launch()))
    }
}
