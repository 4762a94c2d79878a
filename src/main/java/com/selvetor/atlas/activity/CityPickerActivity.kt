/*
 * Lets the user configure a widget by listing saved places and binding the chosen one to the
 * widget being placed. The widget id comes from the launching intent. The widget's provider class
 * decides the style id stored with the widget and, for the dual-city widget, hides the
 * current-location entry. Picking a row saves the widget to the database, draws its first
 * RemoteViews, returns RESULT_OK with the id and finishes. Leaving any other way keeps the
 * canceled result.
 */
package com.selvetor.atlas.activity

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextClock
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.place.AppDatabase
import app.place.Place
import app.premium.AnalyticsTracker
import app.settings.Preferences
import app.util.FontCache
import app.util.TimeZoneFormatter
import app.widget.CityWidget
import com.selvetor.atlas.R
import com.selvetor.atlas.widget.DualCityAppWidgetProvider
import com.selvetor.atlas.widget.ListItemCityAppWidgetProvider
import com.selvetor.atlas.widget.RetroCityAppWidgetProvider
import com.selvetor.atlas.widget.RetroHorizontalCityAppWidgetProvider
import com.selvetor.atlas.widget.VerticalCityAppWidgetProvider
import java.util.TimeZone

class CityPickerActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        overridePendingTransition(R.anim.dialog_show, R.anim.dialog_hide)
        super.onCreate(savedInstanceState)
        // Set first so that backing out, or any finish before a pick, reports cancellation to the
        // widget host, which then drops the unconfigured widget.
        setResult(RESULT_CANCELED)
        setContentView(R.layout.dialog_widget_city_picker)

        val window = window
        if (window != null) {
            val params = window.attributes
            if (params != null) {
                params.gravity = Gravity.BOTTOM
            }
        }

        val recyclerView: RecyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        val places = AppDatabase.getInstance(this).places
        if (widgetComponent?.className == DualCityAppWidgetProvider::class.java.name) {
            // Only the first current-location entry is removed, and only for the dual-city
            // provider; every other style lists it.
            places.firstOrNull { it.isCurrentLocation }?.let { places.remove(it) }
        }

        recyclerView.adapter = PlaceAdapter(places)
    }

    private val appWidgetId: Int
        get() {
            val extras = intent.extras
            // A missing extras bundle and an absent key both give INVALID_APPWIDGET_ID.
            return extras?.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
                ?: AppWidgetManager.INVALID_APPWIDGET_ID
        }

    private val widgetComponent: ComponentName?
        get() {
            val appWidgetId: Int = this.appWidgetId
            // Without a valid id there is no widget to look up, so callers get null and the
            // dual-city comparison does not match.
            if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return null
            val appWidgetManager = AppWidgetManager.getInstance(this)
            val appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId)
            return appWidgetInfo.provider
        }

    private fun saveWidgetPlace(place: Place) {
        val appWidgetId: Int = this.appWidgetId
        // When launched without a widget id, a pick just closes the screen, with nothing saved and
        // the initial canceled result left in place.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }
        val appWidgetManager = AppWidgetManager.getInstance(this)
        val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
        val widget = CityWidget.newInstance(appWidgetId, place.placeId)

        val className = appWidgetManager.getAppWidgetInfo(appWidgetId).provider.className
        // Widget style id matching the provider the widget belongs to
        val widgetStyle =
            when (className) {
                RetroCityAppWidgetProvider::class.java.name -> 1
                VerticalCityAppWidgetProvider::class.java.name -> 2
                ListItemCityAppWidgetProvider::class.java.name -> 4
                RetroHorizontalCityAppWidgetProvider::class.java.name -> 5
                DualCityAppWidgetProvider::class.java.name -> 6
                else -> 0
            }
        // Unlisted providers get style 0. For example, a widget from VerticalCityAppWidgetProvider
        // gets 2. The style is set before the insert so the saved row carries it.
        widget.widgetStyle = widgetStyle
        AppDatabase.getInstance(this).insertWidget(widget)
        // Draws the widget right away, using its current size options.
        appWidgetManager.updateAppWidget(appWidgetId, widget.buildRemoteViews(this, options))

        val resultValue = Intent()
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        // The result intent carries the widget id so the host accepts the configuration.
        setResult(RESULT_OK, resultValue)

        AnalyticsTracker.logEvent(this, "ADD_WIDGET", className)
        finish()
    }

    private inner class PlaceAdapter(
        private val places: List<Place>,
    ) : RecyclerView.Adapter<PlaceViewHolder>() {
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int,
        ): PlaceViewHolder {
            val itemView = layoutInflater.inflate(R.layout.item_city_search, parent, false)
            val holder = PlaceViewHolder(this@CityPickerActivity, itemView)
            // Applies the futura_book typeface to the clock once for each created holder, not on
            // every bind.
            FontCache.getInstance()
                .applyTypeface(this@CityPickerActivity, "futura_book", holder.clockView)
            // The position is read at click time rather than at creation, because a holder is
            // reused for different rows.
            holder.itemView.setOnClickListener { saveWidgetPlace(places[holder.adapterPosition]) }
            return holder
        }

        override fun onBindViewHolder(
            holder: PlaceViewHolder,
            position: Int,
        ) {
            holder.bind(places[position])
        }

        override fun getItemCount(): Int = places.size
    }

    private class PlaceViewHolder(
        context: Context,
        itemView: View,
    ) : RecyclerView.ViewHolder(itemView) {
        val cityNameView: TextView = itemView.findViewById(R.id.text_city_name)
        val countryView: TextView = itemView.findViewById(R.id.text_city_country)
        val timeZoneView: TextView = itemView.findViewById(R.id.text_city_timezone)
        val clockView: TextClock = itemView.findViewById(R.id.clock_city_time)

        fun bind(place: Place) {
            // The current-location row shows the device's default zone, and a null clock zone
            // makes TextClock follow the system time zone.
            if (place.isCurrentLocation) {
                cityNameView.setText(R.string.my_location)
                timeZoneView.text = TimeZoneFormatter.format(TimeZone.getDefault())
                countryView.visibility = View.GONE
                clockView.timeZone = null
            } else {
                // A blank or missing name falls back to the label as the title and hides the
                // country line; otherwise the label fills the country line.
                if (place.name.isNullOrBlank()) {
                    cityNameView.text = place.label
                    countryView.visibility = View.GONE
                } else {
                    cityNameView.text = place.name
                    countryView.text = place.label
                    countryView.visibility = View.VISIBLE
                }
                timeZoneView.text = TimeZoneFormatter.format(TimeZone.getTimeZone(place.timeZoneId))
                clockView.timeZone = place.timeZoneId
            }
        }

        init {
            // The same pattern fills both the 12-hour and 24-hour slots, so the app's preference
            // decides the format whatever the system setting is. With 24-hour off, 9:05 PM shows
            // as 09:05 PM when leading zero is on and as 9:05 PM when it is off.
            val formatString =
                when {
                    Preferences.getInstance(context).uses24HourFormat(context) ->
                        if (Preferences.getInstance(context).isLeadingZero()) "kk:mm" else "k:mm"
                    else ->
                        if (Preferences.getInstance(context).isLeadingZero()) "hh:mm a" else "h:mm a"
                }
            clockView.setFormat24Hour(formatString)
            clockView.setFormat12Hour(formatString)
        }
    }
}
