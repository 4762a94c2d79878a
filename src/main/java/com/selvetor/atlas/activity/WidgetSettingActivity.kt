/*
 * Runs the widget settings screen: it shows live previews of each widget type, built from fixed
 * demo places, and lets the user change opacity, colours, retro light themes, dynamic colour and
 * the my-location row. The previews are made by applying CityWidget's RemoteViews into host views.
 * Every change is saved to Preferences, and most changes rebuild the previews through
 * buildDemoWidgets and then notify or refresh WidgetUpdaterReceiver. The opacity slider is the
 * exception: it recolours the stored preview views in place while dragging. onCreate must set
 * mConfig before buildDemoWidgets, and buildDemoWidgets must run before any switch can reach
 * mMyLocationView.
 */
package com.selvetor.atlas.activity

import android.content.Intent
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.selvetor.atlas.R
import com.selvetor.atlas.widget.WidgetUpdaterReceiver
import com.pixelcan.inkpageindicator.InkPageIndicator
import app.colorpicker.ColorPickerDialog
import app.place.Place
import app.premium.BillingManager
import app.settings.Preferences
import app.util.ColorMath
import app.widget.CityWidget
import app.widget.wrapInBackgroundHolder
import base.BaseActivity
import java.util.Random

class WidgetSettingActivity : BaseActivity(), View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    lateinit var mConfig: Preferences
    /**
     * Holds the six tile previews in host order, widget_demo_city_1 to 6. The list rows are not
     * included. Each rebuild clears and refills it.
     */
    val demoViews = mutableListOf<View>()
    /**
     * Points to the list row for the my-location demo place. A new row replaces it on every
     * rebuild. It is first set by the buildDemoWidgets call in onCreate.
     */
    lateinit var mMyLocationView: View

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The theme is applied before setContentView so the inflated layout uses it.
        setTheme(Preferences.getInstance(this).theme.style)

        setContentView(R.layout.activity_widget_settings)

        mConfig = Preferences.getInstance(this)

        buildDemoWidgets()

        val seekBarOpacity = findViewById<SeekBar>(R.id.seekbar_opacity)

        // The progress is restored before the listener is attached, so restoring it does not
        // trigger a preview repaint.
        seekBarOpacity.progress = mConfig.widgetBgTrans
        seekBarOpacity.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // The background colour captured at touch start, with alpha forced to 255. It stays 0
            // until the first touch.
            var opaqueBgColor: Int = 0
            var widgetContainer: View? = null

            // Below API 31, tints the img_widget_bg image and sets its alpha. On API 31 and later,
            // sets layout_current_holder's background to the colour with its alpha replaced by the
            // slider value. The list preview is recoloured too, once a touch has found it.
            fun applyPreviewColor(color: Int, alpha: Int) {
                for (view in demoViews) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        val img = view.findViewById<ImageView>(R.id.img_widget_bg)

                        img.setColorFilter(color)
                        img.imageAlpha = alpha
                    } else {
                        val layoutCurrentHolder = view.findViewById<View>(R.id.layout_current_holder)

                        layoutCurrentHolder.setBackgroundColor(
                            ColorMath.withAlpha(color, alpha)
                        )
                    }
                }

                widgetContainer?.setBackgroundColor(ColorMath.withAlpha(color, alpha))
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                // The colour is read once per drag, so each progress tick only changes the alpha.
                opaqueBgColor = ColorMath.withAlpha(mConfig.getWidgetColors().getBackgroundColor(this@WidgetSettingActivity), 255)
                widgetContainer = findViewById(R.id.widget_container)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // The value is saved and widgets are notified only on release, not on every tick.
                mConfig.setWidgetBgTrans(seekBar.progress)
                applyPreviewColor(opaqueBgColor, seekBar.progress)
                WidgetUpdaterReceiver.notifyChanged(this@WidgetSettingActivity)
            }

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // fromUser is ignored, so changes made in code also repaint the previews.
                applyPreviewColor(opaqueBgColor, progress)
            }
        })

        val checkShowMyLocation = findViewById<Switch>(R.id.check_show_my_location)
        // The stored state is set before the listener is attached, so restoring it does not start
        // a rebuild.
        checkShowMyLocation.isChecked = mConfig.isWidgetShowMyLocation()
        checkShowMyLocation.setOnCheckedChangeListener(this)

        val switchRetroLightTheme = findViewById<Switch>(R.id.switch_retro_light_theme)
        switchRetroLightTheme.isChecked = mConfig.isRetroThemeLight()
        switchRetroLightTheme.setOnCheckedChangeListener(this)

        val switchRetroHorizontalLightTheme = findViewById<Switch>(R.id.switch_retro_horizontal_light_theme)
        switchRetroHorizontalLightTheme.isChecked = mConfig.isRetroHorizontalThemeLight()
        switchRetroHorizontalLightTheme.setOnCheckedChangeListener(this)

        // The dynamic colour row is shown only on API 31 and later.
        findViewById<View>(R.id.layout_setting_dynamic_color).visibility =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) View.VISIBLE else View.GONE

        val checkDynamicColor = findViewById<Switch>(R.id.check_dynamic_color)
        checkDynamicColor.isChecked = mConfig.isWidgetDynamicColor()
        checkDynamicColor.setOnCheckedChangeListener(this)

        // Turns off both colour buttons when dynamic colour is already on.
        updateColorButtonsEnabled()

        findViewById<View>(R.id.txt_text_color).setOnClickListener(this)
        findViewById<View>(R.id.txt_bg_color).setOnClickListener(this)

        val pager = findViewById<ViewPager>(R.id.pager_widget_demo)
        // Keeps every page alive; the adapter never detaches pages, so they stay in place anyway.
        pager.offscreenPageLimit = Int.MAX_VALUE
        // The adapter pages through the children declared inside the pager's layout.
        pager.adapter = WidgetDemoPagerAdapter(pager)
        pager.addOnPageChangeListener(WidgetDemoPageListener(pager))
        findViewById<InkPageIndicator>(R.id.indicator).setViewPager(pager)

        // Draws the colour swatches and, without purchases, the pro badge.
        updateTextColorButton()
        updateBgColorButton()
    }

    /**
     * Rebuilds every preview from the current preferences. It is repeatable because it first
     * empties the six hosts, demoViews and the extra list rows. The preview order and the place
     * each preview uses are fixed here.
     */
    fun buildDemoWidgets() {
        // The my-location demo is the only place built without a timeZoneId.
        val demoMyLocation = Place().apply {
            placeId = "0"
            label = "My location"
            latitude = 0f
            longitude = 0f
        }

        val demoTokyo = Place().apply {
            placeId = "DEMO/1"
            label = "Tokyo"
            latitude = 35.6895f
            longitude = 139.69171f
            timeZoneId = "Asia/Tokyo"
        }

        val demoMountainView = Place().apply {
            placeId = "DEMO/2"
            label = "Mountain View"
            latitude = 37.38605f
            longitude = -122.08385f
            timeZoneId = "America/Los_Angeles"
        }

        val demoLondon = Place().apply {
            placeId = "DEMO/3"
            label = "London"
            latitude = 51.50853f
            longitude = -0.12574f
            timeZoneId = "Europe/London"
        }

        val demoBangkok = Place().apply {
            placeId = "DEMO/4"
            label = "Bangkok"
            latitude = 13.75398f
            longitude = 100.50144f
            timeZoneId = "Asia/Bangkok"
        }

        val demoParis = Place().apply {
            placeId = "DEMO/5"
            label = "Paris"
            latitude = 48.85341f
            longitude = 2.3488f
            timeZoneId = "Europe/Paris"
        }

        // From API 31, clips each host and the list container to its outline, so the previews take
        // the container's shape.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            findViewById<ViewGroup>(R.id.widget_demo_city_1).clipToOutline = true
            findViewById<ViewGroup>(R.id.widget_demo_city_2).clipToOutline = true
            findViewById<ViewGroup>(R.id.widget_demo_city_3).clipToOutline = true
            findViewById<ViewGroup>(R.id.widget_demo_city_4).clipToOutline = true
            findViewById<ViewGroup>(R.id.widget_demo_city_5).clipToOutline = true
            findViewById<ViewGroup>(R.id.widget_demo_city_6).clipToOutline = true

            findViewById<ViewGroup>(R.id.list_widget_container).clipToOutline = true
        }

        // Without clearing, views from an earlier build would stay in the list and still be tinted
        // by the slider.
        demoViews.clear()

        findViewById<ViewGroup>(R.id.widget_demo_city_1).removeAllViews()
        findViewById<ViewGroup>(R.id.widget_demo_city_2).removeAllViews()
        findViewById<ViewGroup>(R.id.widget_demo_city_3).removeAllViews()
        findViewById<ViewGroup>(R.id.widget_demo_city_4).removeAllViews()
        findViewById<ViewGroup>(R.id.widget_demo_city_5).removeAllViews()
        findViewById<ViewGroup>(R.id.widget_demo_city_6).removeAllViews()

        // Each preview is created with null as the second argument, wrapped in a background holder
        // and applied into its own host. The add order makes demoViews index i match host i+1.
        CityWidget.apply {
            val cityView = createCityView(this@WidgetSettingActivity, null, demoMyLocation)

            val cityLayout = wrapInBackgroundHolder(cityView, this@WidgetSettingActivity)

            demoViews.add(inflateDemoWidget(cityLayout, findViewById(R.id.widget_demo_city_1)))

            val verticalView = createVerticalView(this@WidgetSettingActivity, null, demoMountainView)

            val verticalLayout = wrapInBackgroundHolder(verticalView, this@WidgetSettingActivity)

            demoViews.add(inflateDemoWidget(verticalLayout, findViewById(R.id.widget_demo_city_2)))

            val retroView = createRetroView(this@WidgetSettingActivity, null, demoTokyo)

            val retroLayout = wrapInBackgroundHolder(retroView, this@WidgetSettingActivity)

            demoViews.add(inflateDemoWidget(retroLayout, findViewById(R.id.widget_demo_city_3)))

            val retroHorizontalView = createRetroHorizontalView(this@WidgetSettingActivity, null, demoLondon)

            val retroHorizontalLayout = wrapInBackgroundHolder(retroHorizontalView, this@WidgetSettingActivity)

            demoViews.add(inflateDemoWidget(retroHorizontalLayout, findViewById(R.id.widget_demo_city_4)))

            val cityItemView = createCityItemView(this@WidgetSettingActivity, null, demoBangkok)

            val cityItemLayout = wrapInBackgroundHolder(cityItemView, this@WidgetSettingActivity)

            demoViews.add(inflateDemoWidget(cityItemLayout, findViewById(R.id.widget_demo_city_5)))

            val dualCityView = createDualCityView(this@WidgetSettingActivity, null, demoParis)

            val dualCityLayout = wrapInBackgroundHolder(dualCityView, this@WidgetSettingActivity)

            demoViews.add(inflateDemoWidget(dualCityLayout, findViewById(R.id.widget_demo_city_6)))
        }

        val widgetContainer = findViewById<ViewGroup>(R.id.widget_container)
        // The list background is set to the stored background colour at full alpha.
        widgetContainer.setBackgroundColor(ColorMath.withAlpha(mConfig.getWidgetColors().getBackgroundColor(this), 255))

        // Keep the first child and drop the rows added by a previous build
        while (widgetContainer.childCount > 1) {
            widgetContainer.removeView(widgetContainer.getChildAt(1))
        }

        CityWidget.apply {
            // The my-location row is added first, so it sits right after the kept first child.
            val myLocationRow = createCityListItemView(this@WidgetSettingActivity, null, demoMyLocation)

            // The row for demoMyLocation is kept so the show-my-location switch can hide it without
            // a rebuild.
            mMyLocationView = inflateDemoWidget(myLocationRow, widgetContainer)

            // These rows are not stored. They change only when the previews are rebuilt.
            inflateDemoWidget(
                createCityListItemView(this@WidgetSettingActivity, null, demoTokyo),
                widgetContainer
            )

            inflateDemoWidget(
                createCityListItemView(this@WidgetSettingActivity, null, demoMountainView),
                widgetContainer
            )

            inflateDemoWidget(
                createCityListItemView(this@WidgetSettingActivity, null, demoLondon),
                widgetContainer
            )

            inflateDemoWidget(
                createCityListItemView(this@WidgetSettingActivity, null, demoBangkok),
                widgetContainer
            )
        }

        // Asks for the whole window to redraw; postInvalidate may be called from any thread.
        window.decorView.postInvalidate()
    }

    /**
     * RemoteViews.apply inflates a real View using parent for its layout params. addView then
     * attaches it. The view is returned so callers can keep it.
     */
    fun inflateDemoWidget(remoteView: RemoteViews, parent: ViewGroup): View {
        val demoView = remoteView.apply(this, parent)

        parent.addView(demoView)

        return demoView
    }

    /**
     * The my-location switch changes the stored row directly, calls refresh and returns without a
     * rebuild. The other switches save their value, then rebuild the previews and call
     * notifyChanged.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (buttonView.id) {
            R.id.check_show_my_location -> {
                mMyLocationView.visibility = if (isChecked) View.VISIBLE else View.GONE
                mConfig.setWidgetShowMyLocation(isChecked)

                WidgetUpdaterReceiver.refresh(this)
                return
            }

            R.id.check_dynamic_color -> {
                mConfig.setWidgetDynamicColor(isChecked)

                if (isChecked) {
                    // Dynamic colour forces full opacity in preferences and on the slider. Moving
                    // the slider this way also fires onProgressChanged.
                    mConfig.setWidgetBgTrans(255)
                    findViewById<SeekBar>(R.id.seekbar_opacity).progress = 255
                }

                updateColorButtonsEnabled()
            }

            R.id.switch_retro_light_theme -> mConfig.setRetroThemeLight(isChecked)

            R.id.switch_retro_horizontal_light_theme -> mConfig.setRetroHorizontalThemeLight(isChecked)
        }

        // Reached only by the dynamic colour and retro theme switches.
        buildDemoWidgets()
        WidgetUpdaterReceiver.notifyChanged(this)
    }

    /**
     * Both buttons first call BillingManager.hasPurchases with a new random int. If that fails,
     * BuyProActivity opens. Otherwise a colour picker opens, starting from the stored colour. On a
     * pick, the colour is saved, the swatch is redrawn, the previews are rebuilt and the widgets
     * are notified. The buttons are disabled while dynamic colour is on.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.txt_text_color -> {
                if (!BillingManager.hasPurchases(this, Random().nextInt())) {
                    val buyProIntent = Intent(this, BuyProActivity::class.java)

                    startActivity(buyProIntent)
                } else {
                    ColorPickerDialog.show(this, mConfig.widgetTextColor) { newColor ->
                        mConfig.setWidgetTextColor(newColor)

                        updateTextColorButton()
                        buildDemoWidgets()

                        WidgetUpdaterReceiver.notifyChanged(this)
                    }
                }
            }

            R.id.txt_bg_color -> {
                if (!BillingManager.hasPurchases(this, Random().nextInt())) {
                    val buyProIntent = Intent(this, BuyProActivity::class.java)

                    startActivity(buyProIntent)
                } else {
                    ColorPickerDialog.show(this, mConfig.widgetBgColor) { newColor ->
                        mConfig.setWidgetBgColor(newColor)

                        updateBgColorButton()
                        buildDemoWidgets()

                        WidgetUpdaterReceiver.notifyChanged(this)
                    }
                }
            }
        }
    }

    /**
     * Draws a 24dp circle filled with the stored text colour as the right-hand drawable. For
     * example, at density 2.0 the diameter is 48px. The left-hand pro badge is shown only when
     * hasPurchases returns false.
     */
    fun updateTextColorButton() {
        val circle = ShapeDrawable(OvalShape())
        val diameter = (24 * resources.displayMetrics.density).toInt()
        circle.intrinsicWidth = diameter
        circle.intrinsicHeight = diameter
        val paint = circle.paint
        paint.color = mConfig.widgetTextColor

        findViewById<TextView>(R.id.txt_text_color).setCompoundDrawablesWithIntrinsicBounds(
            if (BillingManager.hasPurchases(this, Random().nextInt())) null else resources.getDrawable(R.drawable.ic_pro),
            null,
            circle,
            null
        )
    }

    /**
     * Does the same as updateTextColorButton, but for the background colour and its button.
     */
    fun updateBgColorButton() {
        val circle = ShapeDrawable(OvalShape())
        val diameter = (24 * resources.displayMetrics.density).toInt()
        circle.intrinsicWidth = diameter
        circle.intrinsicHeight = diameter
        val paint = circle.paint
        paint.color = mConfig.widgetBgColor

        findViewById<TextView>(R.id.txt_bg_color).setCompoundDrawablesWithIntrinsicBounds(
            if (BillingManager.hasPurchases(this, Random().nextInt())) null else resources.getDrawable(R.drawable.ic_pro),
            null,
            circle,
            null
        )
    }

    /**
     * Both colour buttons share one enabled state, the opposite of the dynamic colour setting.
     * onCreate and the dynamic colour switch call this.
     */
    fun updateColorButtonsEnabled() {
        if (mConfig.isWidgetDynamicColor()) {
            findViewById<View>(R.id.txt_bg_color).isEnabled = false
            findViewById<View>(R.id.txt_text_color).isEnabled = false
        } else {
            findViewById<View>(R.id.txt_bg_color).isEnabled = true
            findViewById<View>(R.id.txt_text_color).isEnabled = true
        }
    }
}
