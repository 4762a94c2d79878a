/*
 * Checks how the main list fetches, stores and shows weather, with HTTP served on loopback either
 * by OpenWeatherStub or, in one test, by a local HttpServer with scripted answers.
 * OpenWeatherProvider takes its base address from a system property; tests set it before the main
 * screen starts, and tearDown clears it and stops the servers. startWithWeather turns on Pro and
 * the weather setting as a user would and returns the rows with coordinates. Answers arrive off
 * the main thread, so tests poll with waitFor, or sleep, and then drain the looper before checking
 * the row views and the places read back from AppDatabase.
 */
package com.selvetor.atlas

import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import app.place.AppDatabase
import app.premium.ProductType
import app.settings.Preferences
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.selvetor.atlas.activity.MainActivity
import com.selvetor.atlas.activity.SettingActivity
import com.selvetor.atlas.views.PlaceListItemView
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import weather.CurrentWeather
import weather2.OpenWeatherProvider
import weather2.WeatherReporter
import weatherstub.OpenWeatherStub
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger

/** Rows with coordinates fetch weather through WeatherReporter and OpenWeatherProvider, store and show it. */
@RunWith(RobolectricTestRunner::class)
class WeatherTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set only by the tests that use them; tearDown stops whichever one is set.
     */
    private var stub: OpenWeatherStub? = null
    private var server: HttpServer? = null

    @Before
    fun setUp() = resetAppState()

    @After
    fun tearDown() {
        stub?.stop()
        server?.stop(0)
        // System properties are JVM-wide, so clearing this keeps one test's server address out of
        // the next test.
        System.clearProperty(OpenWeatherProvider.BASE_URL_PROPERTY)
        resetAppState()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls every 20 ms for at most 10 seconds, draining the main looper each round so callbacks
     * posted by background fetches run; once the deadline passes, check throws
     * IllegalStateException("timed out").
     */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            idle()
        }
    }

    private fun startStub() {
        // Port 0 lets the stub take a free port, and baseUrl carries it.
        stub = OpenWeatherStub.start(0)
        System.setProperty(OpenWeatherProvider.BASE_URL_PROPERTY, stub!!.baseUrl)
    }

    private fun setPref(key: String, value: Boolean) {
        // apply posts change listeners to the main thread, so the idle lets rows react to the new
        // setting before the caller asserts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).apply()
        idle()
    }

    private fun storeWeather(temp: Float, feelsLike: Float, updatedAt: Long) {
        val db = AppDatabase.getInstance(app)
        // Places without coordinates are skipped, the same filter startWithWeather applies to the
        // rows.
        for (p in db.queryPlaces().filter { !it.hasNoCoordinates() }) {
            p.weather = CurrentWeather().apply {
                condition = CurrentWeather.Condition.CLEAR; temperature = temp; this.feelsLike = feelsLike; this.updatedAt = updatedAt
            }
            db.updatePlace(p)
        }
    }

    /**
     * Keyed by place name, so two places with the same name would collapse into one entry;
     * weather!! fails if a place has none stored.
     */
    private fun storedWeather() = AppDatabase.getInstance(app).queryPlaces().filter { !it.hasNoCoordinates() }
            .associate { it.name to it.weather!! }

    /**
     * Pro as a user gets it: the store account owns "premium", MainActivity's billing query stores it, then the
     * settings switch (which checks Pro) turns weather on. Returns the rows with coordinates.
     */
    private fun startWithWeather(): List<PlaceListItemView> {
        // Registered before MainActivity is built, because its billing query records Pro when it
        // starts.
        BillingClient.Testing.addOwnedPurchase(ProductType.PREMIUM.getSku(), Purchase.PurchaseState.PURCHASED)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        idle()
        // single() fails unless exactly one preference fragment is attached.
        val fragment = settings.supportFragmentManager.fragments.filterIsInstance<PreferenceFragmentCompat>().single()
        // Clicking the preference, rather than writing the key, makes the setting go through its
        // Pro check.
        fragment.findPreference<Preference>(Preferences.PREF_SHOW_WEATHER)!!.performClick()
        idle()
        assertTrue(Preferences.getInstance(app).isShowWeather())
        val list = main.findViewById<RecyclerView>(R.id.recycler_places)
        // The cast fails if any list child is not a PlaceListItemView.
        return (0 until list.childCount).map { list.getChildAt(it) as PlaceListItemView }
                .filter { !it.mPlace!!.hasNoCoordinates() }
    }

    private fun PlaceListItemView.temp() = findViewById<TextView>(R.id.text_weather_temp).text.toString()
    private fun PlaceListItemView.icon() = shadowOf(findViewById<ImageView>(R.id.img_weather_icon).drawable).createdFromResId

    @Test
    fun fetchForTwoPlacesUpdatesRowsAndDatabase() {
        startStub()
        setPref("PREF_F_DEGREE", false)
        val rows = startWithWeather()
        // Only these two rows have coordinates, and the list shows them in this order.
        assertEquals(listOf("Mountain View", "Tokyo"), rows.map { it.mPlace!!.name })
        // Both rows show a temperature only once both fetches have been answered and posted back.
        waitFor { rows.all { it.temp().isNotEmpty() } }
        val stored = storedWeather()
        for (row in rows) {
            val fetched = row.mPlace!!.weather!!
            assertNotEquals(CurrentWeather.Condition.UNKNOWN, fetched.condition)
            // updatedAt must fall within the last minute, so the values come from this fetch and
            // not from earlier storage.
            assertTrue(System.currentTimeMillis() - fetched.updatedAt < 60_000)
            // Math.round on a Float gives an Int, so 21.5 shows as "22°".
            assertEquals("${Math.round(fetched.temperature)}\u00B0", row.temp())
            assertEquals(View.VISIBLE, row.findViewById<View>(R.id.img_weather_icon).visibility)
            val saved = stored.getValue(row.mPlace!!.name)
            assertEquals(fetched.temperature, saved.temperature, 0f)
            assertEquals(fetched.feelsLike, saved.feelsLike, 0f)
            assertEquals(fetched.condition, saved.condition)
        }
    }

    @Test
    fun freshStoredWeatherShowsInFahrenheitAndFeelsLikeWithoutRequest() {
        startStub()
        // 05:00 UTC: 14:00 in Tokyo (day), 22:00 in Mountain View (night).
        SystemClock.setCurrentTimeMillis(1718946000000L)
        // Stored one minute ago, the weather is fresh, so the rows show it without a request.
        storeWeather(20f, 10f, System.currentTimeMillis() - 60_000)
        setPref("PREF_F_DEGREE", false)
        val rows = startWithWeather()
        assertEquals(listOf("20°", "20°"), rows.map { it.temp() })
        // Rows run Mountain View then Tokyo, so night gives a moon and day gives a sun.
        assertEquals(listOf(R.drawable.ic_weather_moon, R.drawable.ic_weather_sun), rows.map { it.icon() })
        setPref("PREF_F_DEGREE", true)
        // 20 °C × 9/5 + 32 = 68 °F.
        assertEquals(listOf("68°", "68°"), rows.map { it.temp() })
        setPref("PREF_USE_FEEL_LIKE", true)
        // The feels-like value is 10 °C, and 10 × 9/5 + 32 = 50 °F.
        assertEquals(listOf("50°", "50°"), rows.map { it.temp() })
        // After a pause, the stored temperature is still 20, which shows no fetch replaced it.
        Thread.sleep(300)
        idle()
        assertEquals(setOf(20f), storedWeather().values.map { it.temperature }.toSet())
    }

    @Test
    fun offlineShowsUnknownIconAndMakesNoRequest() {
        startStub()
        // A null active network makes the app treat the device as offline.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val rows = startWithWeather()
        Thread.sleep(300)
        idle()
        for (row in rows) {
            assertEquals(R.drawable.ic_weather_unknown, row.icon())
            assertEquals("", row.temp())
            // The progress view is hidden, not left spinning.
            assertEquals(View.GONE, row.findViewById<View>(R.id.progress).visibility)
        }
        // No fetch stored anything: every updatedAt is still 0.
        assertEquals(setOf(0L), storedWeather().values.map { it.updatedAt }.toSet())
    }

    @Test
    fun malformedOrFailedAnswerLeavesPreviousWeather() {
        // Tokyo (lat 35.x) gets an HTTP error, Mountain View a body without feels_like and the rest.
        val requests = AtomicInteger()
        // Bound to loopback on port 0, so the OS picks a free port, which is read back below.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/data/2.5/weather") { ex ->
                requests.incrementAndGet()
                // Only Tokyo's request carries lat=35, so only Tokyo gets the HTTP 500.
                val error = ex.requestURI.query.contains("lat=35")
                // The 200 body has only main.temp, leaving out the other fields the app reads.
                val body = (if (error) "{\"cod\":500}" else "{\"main\":{\"temp\":5.0}}").toByteArray()
                ex.sendResponseHeaders(if (error) 500 else 200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        System.setProperty(OpenWeatherProvider.BASE_URL_PROPERTY, "http://127.0.0.1:${server!!.address.port}")
        // Two hours old, so the stored weather is stale and each place is fetched again.
        val before = System.currentTimeMillis() - 2 * 3_600_000L
        storeWeather(20f, 10f, before)
        val rows = startWithWeather()
        // Waits for both requests, then sleeps so that any retry would have time to arrive before
        // the count is checked.
        waitFor { requests.get() >= 2 }
        Thread.sleep(300)
        idle()
        // One request per place: a failed fetch is not retried in a loop.
        assertEquals(2, requests.get())
        // Neither the failed answer nor the incomplete one replaced the stored values in the rows
        // or in the database.
        for (row in rows) assertEquals(20f, row.mPlace!!.weather!!.temperature, 0f)
        for (w in storedWeather().values) {
            assertEquals(20f, w.temperature, 0f)
            assertEquals(10f, w.feelsLike, 0f)
            assertEquals(before, w.updatedAt)
        }
    }
}
