/*
 * Drives the place details sheet through Robolectric. Each test optionally moves the stored
 * current location to Paris, starts MainActivity and long-presses a list row, then inspects the
 * AlertDialog that ShadowDialog reports as the latest one shown. The sheet's map is checked
 * through ReflectionHelpers, reading fields named markers, camera, style and tileOverlays by their
 * names. resetAppState runs before and after every test, and restore also puts back the JVM-wide
 * default time zone, so database edits, purchases and zone changes do not carry over to the next
 * test.
 */
package com.selvetor.atlas

import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.place.AppDatabase
import app.premium.ProductType
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.TileOverlay
import com.selvetor.atlas.activity.BuyProActivity
import com.selvetor.atlas.activity.MainActivity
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.util.TimeZone

/** The details sheet that a long press on a row opens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class PlaceDetailsTest {
    /**
     * A custom getter, so every access asks Robolectric for the application of the test that is
     * running instead of keeping one instance.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Read when the test instance is built, before any test calls TimeZone.setDefault, so restore
     * can put the original default back; without it, later tests would run in Paris time.
     */
    private val defaultZone = TimeZone.getDefault()

    @Before
    fun freshState() = resetAppState()

    @After
    fun restore() {
        TimeZone.setDefault(defaultZone)
        resetAppState()
    }

    /**
     * Robolectric's main looper holds posted work until it is told to run it, so every UI action
     * here is followed by idle before anything is asserted.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts the main screen with the current location at Paris and long-presses the named row. */
    private fun openSheet(name: String, locate: Boolean = true): Pair<MainActivity, AlertDialog> {
        // With locate false the current place keeps the coordinates the reset left it, and
        // distanceIsHiddenWithoutACurrentLocation relies on that to get a sheet with no distance
        // row.
        if (locate) {
            val db = AppDatabase.getInstance(app)
            // The current place is written to the database before the activity is built, so
            // MainActivity reads Paris on its first load.
            db.updatePlace(db.currentPlace.apply { latitude = 48.8566f; longitude = 2.3522f })
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        // performLongClick returns true only when a listener consumed the press, so this fails at
        // once if the row has no long-press handler.
        assertTrue(row(activity, name).performLongClick())
        idle()
        // The cast fails if the long press showed something other than an AlertDialog.
        return Pair(activity, ShadowDialog.getLatestDialog() as AlertDialog)
    }

    private fun row(activity: MainActivity, name: String): View {
        val list = activity.findViewById<RecyclerView>(R.id.recycler_places)
        // Only rows attached to the RecyclerView are searched, so a name outside the laid-out rows
        // throws NoSuchElementException; the h1000dp qualifier gives the list enough height for
        // the rows these tests use.
        return (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.city_name).text == name }
    }

    /**
     * The sheet's rows share one inner layout: `row` picks the row container, and `title` picks
     * the primary or secondary TextView inside it.
     */
    private fun rowText(dialog: Dialog, row: Int, title: Int) = dialog.findViewById<View>(row).findViewById<TextView>(title).text.toString()

    /**
     * Reads the MapView's private field named "map"; ReflectionHelpers throws if the field does
     * not exist.
     */
    private fun map(dialog: Dialog): GoogleMap = ReflectionHelpers.getField(dialog.findViewById<MapView>(R.id.map), "map")

    @Test
    fun sheetShowsZoneDifferenceDistanceAndMap() {
        // Pins the device zone so the expected difference below is taken between Tokyo and Paris,
        // the same pair the sheet compares once openSheet has set Paris as the current location.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"))
        // Syncs the emulated clock with the host's wall clock, so the sheet and the expected
        // offsets below use the same instant.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        val (_, dialog) = openSheet("Tokyo")
        assertEquals("Tokyo", dialog.findViewById<TextView>(R.id.text_city_name)!!.text.toString())
        assertEquals(TimeZone.getTimeZone("Asia/Tokyo").displayName, rowText(dialog, R.id.layout_city_timezone, R.id.text_secondary_title))
        // Tokyo is UTC+9 all year and Paris is UTC+1 or UTC+2, so hours is 8 in winter and 7 in
        // summer, and the expected text is "8h00m" or "7h00m"; integer division drops any leftover
        // minutes.
        val hours = (TimeZone.getTimeZone("Asia/Tokyo").getOffset(System.currentTimeMillis()) -
                TimeZone.getTimeZone("Europe/Paris").getOffset(System.currentTimeMillis())) / 3600000
        assertEquals("%dh00m".format(hours), rowText(dialog, R.id.layout_city_time_diff, R.id.text_primary_title))
        // Tokyo is ahead of Paris at every time of year, so the secondary text is always the
        // "ahead" string.
        assertEquals(app.getString(R.string.time_ahead_current_location), rowText(dialog, R.id.layout_city_time_diff, R.id.text_secondary_title))
        // Paris to Tokyo along the great circle: about 9,700 km.
        assertTrue(rowText(dialog, R.id.layout_city_distance, R.id.text_primary_title).matches(Regex("9,7\\d\\dkm")))

        val map = map(dialog)
        // The sheet's map must hold exactly one marker, with its camera at zoom 6.
        assertEquals(1, ReflectionHelpers.getField<List<*>>(map, "markers").size)
        assertEquals(6f, ReflectionHelpers.getField<Float>(ReflectionHelpers.getField(map, "camera"), "zoom"), 0f)
        // calculateAstro must run on the freshly queried place before astroData is read, so the
        // expected day or night is computed at test time.
        val tokyo = AppDatabase.getInstance(app).queryPlaces().first { it.name == "Tokyo" }.apply { calculateAstro() }
        val nightInTokyo = tokyo.astroData.isNightCalendar(java.util.Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo")))
        // A map style is set exactly when it is night in Tokyo, so this holds whether the test
        // runs by day or by night.
        assertEquals(nightInTokyo, ReflectionHelpers.getField<Any?>(map, "style") != null)
    }

    @Test
    fun distanceIsHiddenWithoutACurrentLocation() {
        val (_, dialog) = openSheet("Tokyo", locate = false)
        // GONE rather than INVISIBLE, so the hidden row takes no space in the sheet.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.layout_city_distance)!!.visibility)
    }

    @Test
    fun editingTheLabelRenamesThePlaceAndReopensTheSheet() {
        val (activity, dialog) = openSheet("Tokyo")
        // The edit icon opens a second dialog holding the text input, which then becomes the
        // latest dialog.
        dialog.findViewById<View>(R.id.img_edit_label)!!.performClick()
        idle()
        val input = ShadowDialog.getLatestDialog() as AlertDialog
        findEdit(input).setText("Edo")
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The place is looked up by its zone id, because the rename has changed its name.
        assertEquals("Edo", AppDatabase.getInstance(app).queryPlaces().first { it.timeZoneId == "Asia/Tokyo" }.name)
        assertNotNull(row(activity, "Edo"))
        // After the positive button, the latest dialog is a fresh sheet that already shows the new
        // name, not the closed input dialog.
        val reopened = ShadowDialog.getLatestDialog()
        assertTrue(reopened.isShowing)
        assertEquals("Edo", reopened.findViewById<TextView>(R.id.text_city_name).text.toString())
    }

    private fun findEdit(dialog: Dialog): EditText {
        // Depth-first search that returns the first EditText in view-tree order; a view that is
        // neither an EditText nor a ViewGroup yields null.
        fun find(v: View): EditText? = v as? EditText ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(dialog.window!!.decorView)!!
    }

    @Test
    fun removeMarksThePlaceRemovedAndSelectsTheCurrentLocation() {
        val (activity, dialog) = openSheet("Tokyo")
        // Taken before removal so its placeId is still at hand for the removed-place lookup
        // afterwards.
        val tokyo = activity.placeAdapter.places.first { it.name == "Tokyo" }
        // The sheet's positive button removes the place.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val db = AppDatabase.getInstance(app)
        assertNull(db.queryPlaces().firstOrNull { it.name == "Tokyo" })
        assertFalse(activity.placeAdapter.places.any { it.name == "Tokyo" })
        assertTrue(activity.placeAdapter.selectedPlace!!.isCurrentLocation)
        // Removal keeps a copy that can be fetched by id, and restorePlace makes queryPlaces
        // return the place again.
        assertNotNull(db.getRemovedPlace(tokyo.placeId!!))
        db.restorePlace(tokyo)
        assertNotNull(db.queryPlaces().firstOrNull { it.name == "Tokyo" })
    }

    @Test
    fun weatherOverlayOpensTheBuyScreenUnpaidAndTogglesWithAPurchase() {
        val (activity, dialog) = openSheet("Tokyo")
        // Without a purchase, the weather button starts BuyProActivity instead of showing the
        // overlay.
        dialog.findViewById<View>(R.id.btn_toggle_weather)!!.performClick()
        assertEquals(BuyProActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // Dismissed so that the next openSheet's latest dialog is the new sheet and not this one.
        dialog.dismiss()

        // The second openSheet builds a new MainActivity, which sees this owned purchase.
        BillingClient.Testing.addOwnedPurchase(ProductType.PREMIUM.getSku(), Purchase.PurchaseState.PURCHASED)
        val (_, paid) = openSheet("Tokyo")
        // The list is read only once; the later checks observe this same list, so the toggle must
        // hide the existing overlay rather than add or remove one.
        val overlays = ReflectionHelpers.getField<List<TileOverlay>>(map(paid), "tileOverlays")
        assertEquals(1, overlays.size)
        assertTrue(overlays[0].isVisible)
        paid.findViewById<View>(R.id.btn_toggle_weather)!!.performClick()
        assertFalse(overlays[0].isVisible)
        // Toggling leaves exactly one overlay in the list.
        assertEquals(1, overlays.size)
    }
}
