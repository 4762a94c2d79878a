/*
 * Robolectric tests that drive the home-screen widget flow from end to end. configure() plays the
 * host: it reads the provider's XML from its manifest meta-data, installs and binds the provider
 * under a widget id, and opens CityPickerActivity with the configure intent. rows() and
 * drawnName() then read the picker's list and the view that the shadow AppWidgetManager holds for
 * an id. The tests click rows and check the activity result, the CityWidget saved in AppDatabase
 * and the text drawn, including a redraw after a rename and removal on the delete broadcast. Other
 * tests cover each provider's stored style, the cancel paths, and how host sizes choose layouts
 * and clock text.
 */
package com.selvetor.atlas

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextClock
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.place.AppDatabase
import app.widget.CityWidget
import com.selvetor.atlas.activity.CityPickerActivity
import com.selvetor.atlas.widget.CityAppWidgetProvider
import com.selvetor.atlas.widget.DualCityAppWidgetProvider
import com.selvetor.atlas.widget.ListItemCityAppWidgetProvider
import com.selvetor.atlas.widget.RetroCityAppWidgetProvider
import com.selvetor.atlas.widget.RetroHorizontalCityAppWidgetProvider
import com.selvetor.atlas.widget.VerticalCityAppWidgetProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(app)

    /** The app's singletons outlive a test's Application; each test starts them on its own. */
    @Before @After
    fun freshState() = resetAppState()

    /** The host's side of adding a widget: bind an id to the provider, then open its configuration activity. */
    private fun configure(provider: Class<out AppWidgetProvider>, widgetId: Int): CityPickerActivity {
        val component = ComponentName(app, provider)
        // Bundle.getInt gives 0 when the provider declares no appwidget-provider meta-data, so
        // getXml would then get no valid resource.
        val xmlRes = app.packageManager.getReceiverInfo(component, PackageManager.GET_META_DATA)
            .metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER)
        val xml = app.resources.getXml(xmlRes)
        // The parser's name is null before the first tag, so this loop steps past the document
        // start to the root element.
        while (xml.name != "appwidget-provider") xml.next()
        // The attribute is taken as a class name inside the app's package when it is wrapped in a
        // ComponentName below.
        val configure = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "configure")
        // Once installed and bound, getAppWidgetInfo(widgetId) returns this info, which is where
        // the configure component on the intent comes from.
        shadowOf(manager).addInstalledProvider(AppWidgetProviderInfo().apply {
            this.provider = component
            this.configure = ComponentName(app.packageName, configure)
        })
        shadowOf(manager).bindAppWidgetId(widgetId, component)
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(manager.getAppWidgetInfo(widgetId).configure)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        // setup() runs the activity through create, start and resume, so the RecyclerView has laid
        // out its first rows.
        return Robolectric.buildActivity(CityPickerActivity::class.java, intent).setup().get()
    }

    /** The picker's rows by the name they show. */
    private fun rows(activity: Activity): Map<String, View> {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Only rows that are laid out are children here, and associateBy keeps the last view when
        // two rows show the same name.
        return (0 until list.childCount).map { list.getChildAt(it) }
            .associateBy { it.findViewById<TextView>(R.id.text_city_name).text.toString() }
    }

    /**
     * Reads the view the shadow manager built from the RemoteViews it last received for this id.
     */
    private fun drawnName(widgetId: Int) =
        shadowOf(manager).getViewFor(widgetId).findViewById<TextView>(R.id.city_name).text.toString()

    @Test
    fun retroWidgetForTokyoIsStoredDrawnRedrawnOnRenameAndDeleted() {
        val activity = configure(RetroCityAppWidgetProvider::class.java, 81)
        // getValue throws if no visible row shows this name.
        rows(activity).getValue("Tokyo").performClick()
        val result = shadowOf(activity)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals(81, result.resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        val db = AppDatabase.getInstance(app)
        val stored = db.getWidget(81) as CityWidget
        assertEquals(1, stored.widgetStyle)
        assertEquals("ASSET/20837", stored.cityId)
        assertEquals("Tokyo", drawnName(81))

        // The details sheet's rename: updatePlace, then the widgets are redrawn through the receiver.
        val tokyo = db.getPlaceByPlaceId("ASSET/20837")!!
        tokyo.name = "Edo"
        db.updatePlace(tokyo)
        // Runs the main-looper work queued by updatePlace, so the redraw has finished before the
        // name is read again.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Edo", drawnName(81))

        // The host removes the widget.
        RetroCityAppWidgetProvider().onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 81))
        assertNull(db.getWidget(81))
    }

    @Test
    fun everyProviderNamesThePickerAndTheDualCityOneOffersNoCurrentLocation() {
        // mapOf keeps insertion order, so the dual-city provider runs last.
        val styles = mapOf(
            CityAppWidgetProvider::class.java to 0, RetroCityAppWidgetProvider::class.java to 1,
            VerticalCityAppWidgetProvider::class.java to 2, ListItemCityAppWidgetProvider::class.java to 4,
            RetroHorizontalCityAppWidgetProvider::class.java to 5, DualCityAppWidgetProvider::class.java to 6,
        )
        var id = 90
        for ((provider, style) in styles) {
            // The pre-increment gives ids 91 to 96, one for each provider.
            val activity = configure(provider, ++id)
            val rows = rows(activity)
            assertEquals(provider != DualCityAppWidgetProvider::class.java, "My location" in rows)
            if (provider == CityAppWidgetProvider::class.java) {
                // A row that showed Tokyo, reused for the current location, shows the device's time.
                val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
                // One holder bound twice, first to Tokyo and then to My location, checks that the
                // second bind clears the zone that the first one set.
                val holder = list.adapter!!.createViewHolder(list, 0)
                list.adapter!!.bindViewHolder(holder, list.getChildAdapterPosition(rows.getValue("Tokyo")))
                list.adapter!!.bindViewHolder(holder, list.getChildAdapterPosition(rows.getValue("My location")))
                // A TextClock with a null time zone shows the device's default zone.
                assertNull(holder.itemView.findViewById<TextClock>(R.id.clock_city_time).timeZone)
            }
            rows.getValue("Mountain View").performClick()
            assertEquals(style, (AppDatabase.getInstance(app).getWidget(id) as CityWidget).widgetStyle)
        }
        // After the loop, id is 96, the dual-city widget.
        val dual = shadowOf(manager).getViewFor(id)
        assertEquals("My location", dual.findViewById<View>(R.id.layout_my_loc_holder).findViewById<TextView>(R.id.city_name).text)
        assertEquals("Mountain View", dual.findViewById<View>(R.id.layout_place_holder).findViewById<TextView>(R.id.city_name).text)
    }

    @Test
    fun backingOutOrNoWidgetIdLeavesCanceledAndStoresNothing() {
        val activity = configure(RetroCityAppWidgetProvider::class.java, 70)
        // Backing out sets no result, so the activity's default RESULT_CANCELED remains.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertNull(AppDatabase.getInstance(app).getWidget(70))

        // Without an intent there is no widget id, so a row click still cancels and attaches no
        // result intent.
        val noId = Robolectric.buildActivity(CityPickerActivity::class.java).setup().get()
        rows(noId).getValue("Tokyo").performClick()
        assertTrue(noId.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noId).resultCode)
        assertNull(shadowOf(noId).resultIntent)
    }

    @Test
    fun hostSizesPickTheLayoutsAndClockText() {
        // Builds widget 1 for Tokyo in the given style, with the minimum sizes a host passes in
        // its options Bundle.
        fun views(style: Int, width: Int, height: Int) = CityWidget.newInstance(1, "ASSET/20837").apply { widgetStyle = style }
            .buildRemoteViews(app, Bundle().apply {
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width)
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height)
            })
        assertEquals(R.layout.widget_city_retro, views(1, 180, 79).layoutId)
        // Heights 79 and 80 bracket the switch: the bigger retro layout starts at a minimum height
        // of 80.
        assertEquals(R.layout.widget_city_retro_bigger, views(1, 180, 80).layoutId)
        assertEquals(R.layout.widget_city_retro_horizontal, views(5, 300, 40).layoutId)
        // Widths 300 and 301 bracket the switch: the wider horizontal layout starts above 300.
        assertEquals(R.layout.widget_city_retro_horizontal_wider, views(5, 301, 40).layoutId)
        fun clockSize(width: Int, height: Int) =
            views(0, width, height).apply(app, FrameLayout(app)).findViewById<TextView>(R.id.clock).textSize
        assertEquals(56f, clockSize(180, 120))
        // At an equal width of 180, a height of 120 gives a 56 clock and a height of 100 gives 36.
        assertEquals(36f, clockSize(180, 100))
    }
}
