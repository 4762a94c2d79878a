/*
 * Robolectric tests of app start, the database and sun times. The start tests cover the Fahrenheit
 * default for each locale, the registered ad providers, and AM labels that follow a locale change.
 * The database test hand-builds a version 1 file and checks how it upgrades. The sun test checks
 * Tokyo's sun times and the night checks, icons and clock colours built on them. Each test starts
 * and ends with resetAppState, so singletons from one test don't reach the next.
 */
package com.selvetor.atlas

import ads.AdWaterfall
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import androidx.preference.PreferenceManager
import app.place.AppDatabase
import app.place.PlaceContract
import app.place.HourlyContract
import app.place.AppWidgetContract
import app.settings.TimeLabels
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import util.ColorScheme
import weather.CurrentWeather
import weather.ForecastEntry
import java.util.Calendar
import java.util.TimeZone

/** What WorldClockApp sets up, the database's rows and upgrade, sun times. */
@RunWith(RobolectricTestRunner::class)
class AppStartAndDataTest {
    /**
     * A getter, so each use reads the Application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    @After
    fun freshState() = resetAppState()

    @Test
    fun startSetsFahrenheitForUsRegistersProvidersAndFollowsLocaleChanges() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // Robolectric's default locale is en-US, so app start should have switched Fahrenheit on.
        assertTrue(prefs.getBoolean("PREF_F_DEGREE", false))
        // At least three ad providers were registered during start.
        assertTrue(ReflectionHelpers.getField<List<*>>(AdWaterfall.getInstance(), "providers").size >= 3)
        assertEquals("AM", TimeLabels.amLabel)
        RuntimeEnvironment.setQualifiers("ja")
        app.sendBroadcast(Intent(Intent.ACTION_LOCALE_CHANGED))
        // Running the main looper delivers the broadcast, so the app's locale handling rebuilds
        // the labels in Japanese.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("午前", TimeLabels.amLabel)
    }

    @Test
    @Config(qualifiers = "en-rGB")
    fun startKeepsCelsiusElsewhere() {
        // The default of true means a false here comes from a stored value, not from a missing
        // key.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("PREF_F_DEGREE", true))
    }

    @Test
    fun versionOneDatabaseGetsRanksAndForecastsOlderThanADayAreSkipped() {
        // The app's start has opened a new database already; an installed version 1 stands in its place.
        app.deleteDatabase("atlas.db")
        // Created at the path AppDatabase opens.
        val file = app.getDatabasePath("atlas.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL(HourlyContract.createSql)
            db.execSQL(AppWidgetContract.createSql)
            // Removing the rank column definition gives the version 1 schema that the upgrade must
            // extend.
            db.execSQL(PlaceContract.createSql.replace(PlaceContract.COL_RANK + " INTEGER DEFAULT 0, ", ""))
            // A row with null name and time zone is part of the old data the upgrade has to carry
            // over.
            db.execSQL("INSERT INTO " + AppDatabase.PLACE_TBL + " (" + PlaceContract.COL_PLACE_ID + ", " + PlaceContract.COL_NAME + ", " +
                    PlaceContract.COL_TIMEZONE + ") VALUES (?, ?, ?)", arrayOf("0", null, null))
            db.execSQL("INSERT INTO " + AppDatabase.PLACE_TBL + " (" + PlaceContract.COL_PLACE_ID + ", " + PlaceContract.COL_NAME + ", " +
                    PlaceContract.COL_TIMEZONE + ") VALUES (?, ?, ?)", arrayOf("ASSET/1", "Lima", "America/Lima"))
            // Version 1 makes the next open run the upgrade.
            db.version = 1
        }
        val database = AppDatabase.getInstance(app)
        val lima = database.queryPlaces().first { it.name == "Lima" }
        // Rows from before the upgrade read rank 0, the new column's default, and the rank can
        // then be written.
        assertEquals(0, lima.rank)
        lima.rank = 4
        database.updatePlace(lima)
        assertEquals(4, database.getPlaceByPlaceId("ASSET/1")!!.rank)

        val fresh = ForecastEntry().apply { timestamp = System.currentTimeMillis(); condition = CurrentWeather.Condition.values()[0] }
        // 25 hours old, one hour past a day.
        val old = ForecastEntry().apply { timestamp = System.currentTimeMillis() - 25 * 3600_000L; condition = fresh.condition }
        database.insertHourlyForecasts(lima, listOf(fresh, old))
        // Only the fresh entry comes back.
        assertEquals(listOf(fresh.timestamp), database.getHourlyForPlace(lima).map { it.timestamp })
    }

    @Test
    fun sunTimesGiveDayAndNightIconsAndClockColours() {
        val tokyo = AppDatabase.getInstance(app).queryPlaces().first { it.name == "Tokyo" }
        // Tokyo is among the places a new database is filled with.
        val sun = tokyo.calculateAstro()!!
        // At 35.7°N the day lasts between about 9.5 and 14.5 hours all year.
        assertTrue(sun.sunrise in 4.0..7.5 && sun.sunset in 16.0..19.5 && sun.sunset - sun.sunrise in 9.5..14.6)
        // Today in Tokyo at the given whole hour.
        val at = { hour: Int -> Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo")).apply { set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 0) } }
        assertTrue(sun.isNightCalendar(at(2)))
        assertFalse(sun.isNightCalendar(at(12)))
        assertEquals(R.drawable.ic_weather_moon, sun.weatherIconFor(at(2)))
        assertEquals(R.drawable.ic_weather_sun, sun.weatherIconFor(at(12)))
        val style = ColorScheme.Style.DEFAULT
        assertNotEquals(style.textColor(at(2), sun.sunrise, sun.sunset), style.textColor(at(12), sun.sunrise, sun.sunset))
        // Half an hour after sunrise is dawn, not day.
        val dawn = at(0).apply { add(Calendar.MINUTE, (sun.sunrise * 60).toInt() + 10) }
        // For a sunrise at 5.5 hours, this is 330 + 10 = 340 minutes after midnight, 5:40. That
        // falls in the 5.0 to 6.0 twilight window, so it gets the dawn colour, not the noon
        // colour.
        assertNotEquals(style.textColor(dawn, sun.sunrise, sun.sunset), style.textColor(at(12), sun.sunrise, sun.sunset))
        // The simple style has no dawn colour, so 5:40 and noon both get the day colour.
        assertEquals(ColorScheme.Style.DEFAULT_SIMPLE.textColor(dawn, sun.sunrise, sun.sunset), ColorScheme.Style.DEFAULT_SIMPLE.textColor(at(12), sun.sunrise, sun.sunset))
    }
}
