/*
 * Tests the widget settings screen: its pager of six widget previews, the list preview, the
 * opacity bar, the switches and the colour picker, plus direct checks of ColorPalette. Each test
 * builds WidgetSettingActivity and checks the effect of an action in three places: the preview
 * views in activity.demoViews, default SharedPreferences, and broadcasts to WidgetUpdaterReceiver
 * recorded by the shadow application. Colour choices need Pro: without a purchase the colour
 * buttons start BuyProActivity, and with one they open ColorPickerDialog.
 */
package com.selvetor.atlas

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import app.colorpicker.ColorCircleDrawable
import app.colorpicker.ColorPalette
import app.colorpicker.ColorPickerDialog
import app.premium.BillingManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.selvetor.atlas.activity.BuyProActivity
import com.selvetor.atlas.activity.WidgetSettingActivity
import com.selvetor.atlas.widget.WidgetUpdaterReceiver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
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

@RunWith(RobolectricTestRunner::class)
class WidgetSettingsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    private val looper get() = shadowOf(Looper.getMainLooper())

    /**
     * One method carries both annotations, so the same reset runs before and after every test.
     */
    @Before
    @After
    fun freshState() = resetAppState()

    private fun start() = Robolectric.buildActivity(WidgetSettingActivity::class.java).setup().get().also { looper.idle() }

    /**
     * True if any broadcast recorded so far is addressed to the receiver; the opacity test checks
     * it is false before the release that should send one.
     */
    private fun widgetsNotified() = shadowOf(app).broadcastIntents.any { it.component?.className == WidgetUpdaterReceiver::class.java.name }

    /**
     * Takes the pager's i-th child as page i; the cast fails if that child is not a ViewGroup.
     */
    private fun page(activity: WidgetSettingActivity, i: Int): ViewGroup = activity.findViewById<ViewPager>(R.id.pager_widget_demo).getChildAt(i) as ViewGroup

    /**
     * Collects city_name texts depth-first, in view order.
     */
    private fun names(root: View): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (v is TextView && v.id == R.id.city_name) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    /** Cells whose circle carries the selection ring. */
    private fun marked(grid: GridLayout) = (0 until grid.childCount).filter {
        (grid.getChildAt(it).findViewById<ImageView>(R.id.color_view).drawable as ColorCircleDrawable).strokePaint.color == 0xFF222222.toInt()
    }

    /**
     * The cast fails if the holder's background is not a plain ColorDrawable.
     */
    private fun holderColor(view: View) = (view.findViewById<View>(R.id.layout_current_holder).background as ColorDrawable).color

    @Test
    fun previewsOfEveryStyleAndTheListRows() {
        val activity = start()
        val pager = activity.findViewById<ViewPager>(R.id.pager_widget_demo)
        assertEquals(6, pager.adapter!!.count)
        // Six pages give seven names, so at least one preview shows more than one place.
        assertEquals(listOf("My location", "Mountain View", "Tokyo", "London", "Bangkok", "My location", "Paris"),
            (0 until 6).flatMap { names(page(activity, it)) })
        assertEquals(6, activity.demoViews.size)
        val list = activity.findViewById<ViewGroup>(R.id.widget_container)
        // The list preview orders the places differently from the pager.
        assertEquals(listOf("My location", "Tokyo", "Mountain View", "London", "Bangkok"), names(list))
        // The indicator draws one 8 dp dot per page with 12 dp gaps.
        assertEquals(6 * 8 + 5 * 12, activity.findViewById<View>(R.id.indicator).width)
    }

    @Test
    fun opacityRecoloursWhileDraggingAndIsStoredOnRelease() {
        // commit writes before the screen starts, so blue is its initial background.
        prefs.edit().putInt("PREF_WIDGET_BG_COLOR", Color.BLUE).commit()
        val activity = start()
        val bar = activity.findViewById<SeekBar>(R.id.seekbar_opacity)
        val y = bar.height / 2f
        val t = SystemClock.uptimeMillis()
        // Every event shares one down time, as the events of a single gesture must.
        fun touch(action: Int, x: Float) = bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
        touch(MotionEvent.ACTION_DOWN, bar.width / 4f)
        touch(MotionEvent.ACTION_MOVE, bar.width / 2f)
        val dragged = bar.progress
        // Moving to half the width puts progress near the middle of 0..255; the range allows for
        // the bar's padding.
        assertTrue(dragged in 100..155)
        // Progress becomes the alpha over the stored blue, so progress 127 gives argb(127, 0, 0,
        // 255).
        assertEquals(Color.argb(dragged, 0, 0, 255), holderColor(activity.demoViews[0]))
        // While dragging, only the preview changes: nothing is stored and no widget is told until
        // release.
        assertFalse(prefs.contains("PREF_WIDGET_BG_TRANS"))
        assertFalse(widgetsNotified())
        touch(MotionEvent.ACTION_UP, bar.width / 2f)
        assertEquals(dragged, prefs.getInt("PREF_WIDGET_BG_TRANS", -1))
        assertTrue(widgetsNotified())
    }

    @Test
    fun switchesRebuildPreviewsAndTellTheWidgets() {
        val activity = start()
        // The old view is kept to show that the switch builds a new preview instead of recolouring
        // this one.
        val retroBefore = activity.demoViews[2]
        fun retroHourColor() = activity.demoViews[2].findViewById<TextView>(R.id.clock_hour).currentTextColor
        assertEquals(Color.WHITE, retroHourColor())
        activity.findViewById<View>(R.id.switch_retro_light_theme).performClick()
        assertNotSame(retroBefore, activity.demoViews[2])
        assertEquals(Color.BLACK, retroHourColor())
        assertTrue(widgetsNotified())

        // The container's child at index 1 is the row that the My location check hides.
        val myLocationRow = (activity.findViewById<ViewGroup>(R.id.widget_container)).getChildAt(1)
        activity.findViewById<View>(R.id.check_show_my_location).performClick()
        assertEquals(View.GONE, myLocationRow.visibility)
        assertFalse(prefs.getBoolean("PREF_WIDGET_SHOW_MY_LOCATION", true))

        activity.findViewById<View>(R.id.check_dynamic_color).performClick()
        // Dynamic colour forces full opacity, both on the bar and in storage, and disables both
        // colour buttons.
        assertEquals(255, activity.findViewById<SeekBar>(R.id.seekbar_opacity).progress)
        assertEquals(255, prefs.getInt("PREF_WIDGET_BG_TRANS", -1))
        assertFalse(activity.findViewById<View>(R.id.txt_text_color).isEnabled)
        assertFalse(activity.findViewById<View>(R.id.txt_bg_color).isEnabled)
    }

    @Test
    fun colourButtonsOpenTheBuyScreenWithoutPro() {
        val activity = start()
        val text = activity.findViewById<TextView>(R.id.txt_text_color)
        // A start compound drawable on the button marks a colour as locked.
        assertNotNull(text.compoundDrawables[0])
        text.performClick()
        assertEquals(BuyProActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.findViewById<View>(R.id.txt_bg_color).performClick()
        assertEquals(BuyProActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // Null means no picker dialog was shown without Pro.
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun withAPurchasePickingAColourStoresItAndRecoloursThePreviews() {
        BillingClient.Testing.addOwnedPurchase("premium", Purchase.PurchaseState.PURCHASED)
        // Lets BillingManager record the purchase directly, with no MainActivity and a null
        // callback.
        BillingManager.connectAndRun(app, null)
        looper.idle()
        // Full opacity, so the holder colour equals the chosen colour exactly.
        prefs.edit().putInt("PREF_WIDGET_BG_TRANS", 255).commit()
        val activity = start()
        val bg = activity.findViewById<TextView>(R.id.txt_bg_color)
        assertNull(bg.compoundDrawables[0])
        bg.performClick()
        val dialog = ShadowDialog.getLatestDialog() as ColorPickerDialog
        assertTrue(dialog.isShowing)
        val palette = ColorPalette.defaultColors()
        val base = dialog.findViewById<GridLayout>(R.id.color_grid)
        val spectrum = dialog.findViewById<GridLayout>(R.id.spectrum_grid)
        assertEquals(palette.size, base.childCount)
        // With no background colour stored, the ring starts on black.
        assertEquals(listOf(palette.indexOf(Color.BLACK)), marked(base))
        val blue = palette.indexOf(0xFF2196F3.toInt())
        base.getChildAt(blue).performClick()
        assertEquals(listOf(blue), marked(base))
        // The spectrum is built for the clicked base, which appears in it and carries the ring.
        val shades = ColorPalette.spectrumColors(0xFF2196F3.toInt())
        assertEquals(shades.size, spectrum.childCount)
        assertEquals(listOf(shades.indexOf(0xFF2196F3.toInt())), marked(spectrum))
        // Picking the second shade moves the ring in the spectrum grid only.
        spectrum.getChildAt(1).performClick()
        assertEquals(listOf(1), marked(spectrum))
        dialog.findViewById<View>(R.id.btn_ok).performClick()
        looper.idle()
        assertFalse(dialog.isShowing)
        // OK stores the chosen shade, recolours the first preview and notifies widgets.
        assertEquals(shades[1], prefs.getInt("PREF_WIDGET_BG_COLOR", 0))
        assertEquals(shades[1], holderColor(activity.demoViews[0]))
        assertTrue(widgetsNotified())
    }

    @Test
    fun paletteNearestColourAndSpectrumRules() {
        val palette = ColorPalette.defaultColors()
        // The result is an opaque palette entry: the input's alpha does not carry over.
        assertEquals(0xFFF44336.toInt(), ColorPalette.nearestColor(0x20F24338))
        assertEquals(Color.BLACK, ColorPalette.nearestColor(0xFF101010.toInt()))
        // Every palette colour maps to itself.
        for (color in palette) assertEquals(color, ColorPalette.nearestColor(color))
        val shades = ColorPalette.spectrumColors(0x802196F3.toInt())
        // Ten shades for a half-transparent input, one of which is the opaque base.
        assertEquals(10, shades.size)
        assertTrue(0xFF2196F3.toInt() in shades)
        // max + min of the channels is twice the HSL lightness; the shades must run from lightest
        // to darkest, with ties allowed.
        val lightness = shades.map { maxOf(Color.red(it), Color.green(it), Color.blue(it)) + minOf(Color.red(it), Color.green(it), Color.blue(it)) }
        assertEquals(lightness.sortedDescending(), lightness)
        // All shades are opaque, whatever the input's alpha.
        assertTrue(shades.all { Color.alpha(it) == 255 })
    }
}
