/*
 * Builds home-screen clock widgets for one saved place and saves which place and style each widget
 * uses. A widget comes from a database cursor or from newInstance, and toContentValues writes its
 * city id and style back. On each update buildRemoteViews looks the place up and picks one
 * ViewFactory builder by widgetStyle. It then attaches a tap intent that opens MainActivity and
 * passes the result through wrapInBackgroundHolder. The builders stack: createViews and
 * createBaseViews set time zone, clock patterns, date and preference colors, and the style
 * builders then resize text or repaint for the widget's reported size and theme.
 */
package app.widget

import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.os.Bundle
import android.text.format.DateFormat
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import app.place.AppDatabase
import app.place.AppWidgetContract
import app.place.Place
import app.settings.Preferences
import com.selvetor.atlas.R
import com.selvetor.atlas.activity.MainActivity
import java.util.TimeZone

class CityWidget : AppWidget {

    /**
     * Place id looked up in buildRemoteViews; it must be set before that call, since a null id
     * throws there.
     */
    var cityId: String? = null
    /**
     * Picks the builder in buildRemoteViews: 1 retro, 2 vertical, 4 item, 5 retro horizontal, 6
     * dual, and any other value the plain city view.
     */
    var widgetStyle: Int = 0

    constructor() : super()

    constructor(cursor: Cursor) : super(cursor) {
        // Columns 3 and 5 must stay in step with the COL_CITY_ID and COL_THEME keys written
        // by toContentValues. Otherwise a saved widget reloads with the wrong city or style.
        cityId = cursor.getString(3)
        widgetStyle = cursor.getInt(5)
    }

    override fun buildRemoteViews(context: Context, options: Bundle?): RemoteViews {
        // If the lookup yields null, the chosen builder throws when it unwraps place with !!.
        val place = AppDatabase.getInstance(context).getPlaceByPlaceId(cityId!!)
        val views = when (widgetStyle) {
            4 -> ViewFactory.createCityItemView(context, options, place)
            1 -> ViewFactory.createRetroView(context, options, place)
            5 -> ViewFactory.createRetroHorizontalView(context, options, place)
            2 -> ViewFactory.createVerticalView(context, options, place)
            6 -> ViewFactory.createDualCityView(context, options, place)
            else -> ViewFactory.createCityView(context, options, place)
        }
        // Tapping the widget root starts MainActivity in a fresh task, clearing any existing one.
        // Android treats PendingIntents with the same requestCode and equal intents as one, so
        // requestCode is what can keep each widget's intent apart. FLAG_IMMUTABLE stops the
        // launcher from filling in or changing the intent.
        views.setOnClickPendingIntent(
                R.id.layout_current_holder,
                PendingIntent.getActivity(context, this.requestCode,
                        Intent(context, MainActivity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        PendingIntent.FLAG_IMMUTABLE)
        )
        return wrapInBackgroundHolder(views, context)
    }

    /**
     * Extends rather than replaces the base class values, so the base columns are still saved
     * alongside these two.
     */
    override fun toContentValues() = super.toContentValues().apply {
        put(AppWidgetContract.COL_CITY_ID, cityId)
        put(AppWidgetContract.COL_THEME, widgetStyle)
    }

    /**
     * Builders keep no state; each call makes a fresh RemoteViews and reads preferences anew, so a
     * settings change shows on the next update.
     */
    companion object ViewFactory {

        /**
         * Fills layouts with separate hour, minute and am/pm clock views; throws if place is null.
         */
        fun createViews(context: Context, options: Bundle?, place: Place?, layoutRes: Int): RemoteViews {
            val views = RemoteViews(context.packageName, layoutRes)
            // Current-location places follow the device zone; other places use their stored id,
            // which Java maps to GMT when the id is unknown.
            val tz = if (place!!.isCurrentLocation) TimeZone.getDefault() else TimeZone.getTimeZone(place.timeZoneId)
            val prefs = Preferences.getInstance(context)
            val colors = prefs.getWidgetColors()
            val showLeadingZero = prefs.isLeadingZero()
            // Falls back to the label when the name is null or blank.
            views.setTextViewText(R.id.city_name, if (place.name.isNullOrBlank()) place.label else place.name)
            views.setTimeZone(R.id.clock_hour, tz.id)
            views.setTimeZone(R.id.clock_minute, tz.id)
            views.setTimeZone(R.id.clock_ampm, tz.id)
            // Each clock view gets the same string as both its 12- and 24-hour pattern, so the
            // app's setting, not the system 24-hour switch, decides what the TextClock shows.
            if (!prefs.uses24HourFormat(context)) {
                // With a leading zero 9 o'clock shows as 09, otherwise as 9; the am/pm marker is
                // its own view.
                val format = if (showLeadingZero) "hh" else "h"
                views.setFormat12Hour(R.id.clock_hour, format)
                views.setFormat24Hour(R.id.clock_hour, format)
                views.setFormat12Hour(R.id.clock_minute, "mm")
                views.setFormat24Hour(R.id.clock_minute, "mm")
                views.setFormat12Hour(R.id.clock_ampm, "aa")
                views.setFormat24Hour(R.id.clock_ampm, "aa")
                views.setViewVisibility(R.id.clock_ampm, View.VISIBLE)
            } else {
                // Hides the am/pm view with GONE so it takes no space in 24-hour mode.
                val format = if (showLeadingZero) "kk" else "k"
                views.setFormat12Hour(R.id.clock_hour, format)
                views.setFormat24Hour(R.id.clock_hour, format)
                views.setFormat12Hour(R.id.clock_minute, "mm")
                views.setFormat24Hour(R.id.clock_minute, "mm")
                views.setViewVisibility(R.id.clock_ampm, View.GONE)
            }
            views.setViewVisibility(R.id.date, View.VISIBLE)
            // Lets the platform order weekday, day and month for the device locale instead of
            // forcing one fixed order.
            val formatPattern = DateFormat.getBestDateTimePattern(context.resources.configuration.locale, "EEE, dd MMM")
            views.setFormat12Hour(R.id.date, formatPattern)
            views.setFormat24Hour(R.id.date, formatPattern)
            views.setTimeZone(R.id.date, tz.id)
            // Colors come from the widget color preference; the retro builders later overwrite
            // some of them.
            views.setBackgroundColor(R.id.layout_current_holder, colors.getBackgroundColor(context))
            views.setTextColor(R.id.city_name, colors.getSecondaryColor(context))
            views.setTextColor(R.id.clock_hour, colors.getDateColor(context))
            views.setTextColor(R.id.clock_minute, colors.getTimeColor(context))
            views.setTextColor(R.id.clock_ampm, colors.getSubtitleColor(context))
            views.setTextColor(R.id.date, colors.getTitleColor(context))
            return views
        }

        /**
         * Same preparation as createViews, but for layouts whose single clock view holds hour and
         * minute together, e.g. "h:mm" shows 9:05 and "hh:mm" shows 09:05.
         */
        fun createBaseViews(context: Context, options: Bundle?, place: Place?, layoutRes: Int): RemoteViews {
            val views = RemoteViews(context.packageName, layoutRes)
            val tz = if (place!!.isCurrentLocation) TimeZone.getDefault() else TimeZone.getTimeZone(place.timeZoneId)
            val prefs = Preferences.getInstance(context)
            val colors = prefs.getWidgetColors()
            views.setTextViewText(R.id.city_name, if (place.name.isNullOrBlank()) place.label else place.name)
            views.setTimeZone(R.id.clock, tz.id)
            views.setTimeZone(R.id.clock_ampm, tz.id)
            if (!prefs.uses24HourFormat(context)) {
                val format = if (prefs.isLeadingZero()) "hh:mm" else "h:mm"
                views.setFormat12Hour(R.id.clock, format)
                views.setFormat24Hour(R.id.clock, format)
                views.setFormat12Hour(R.id.clock_ampm, "aa")
                views.setFormat24Hour(R.id.clock_ampm, "aa")
                views.setViewVisibility(R.id.clock_ampm, View.VISIBLE)
            } else {
                val format = if (prefs.isLeadingZero()) "kk:mm" else "k:mm"
                views.setFormat12Hour(R.id.clock, format)
                views.setFormat24Hour(R.id.clock, format)
                views.setViewVisibility(R.id.clock_ampm, View.GONE)
            }
            views.setViewVisibility(R.id.date, View.VISIBLE)
            val formatPattern = DateFormat.getBestDateTimePattern(context.resources.configuration.locale, "EEE, dd MMM")
            views.setFormat12Hour(R.id.date, formatPattern)
            views.setFormat24Hour(R.id.date, formatPattern)
            views.setTimeZone(R.id.date, tz.id)
            views.setBackgroundColor(R.id.layout_current_holder, colors.getBackgroundColor(context))
            views.setTextColor(R.id.city_name, colors.getSecondaryColor(context))
            views.setTextColor(R.id.clock, colors.getDateColor(context))
            views.setTextColor(R.id.clock_ampm, colors.getSubtitleColor(context))
            views.setTextColor(R.id.date, colors.getTitleColor(context))
            return views
        }

        /**
         * widgetStyle keeps its default 0, so such a widget draws the plain city view.
         */
        fun newInstance(appWidgetId: Int, cityId: String?): CityWidget {
            val widget = CityWidget()
            widget.id = appWidgetId
            widget.cityId = cityId
            return widget
        }

        fun createRetroHorizontalView(context: Context, options: Bundle?, place: Place?): RemoteViews {
            // Widths up to 300 dp use the compact layout; wider widgets or a missing bundle get
            // the wider one. E.g. minWidth 250 gives compact, 320 gives wide.
            val views = if (options != null && options.minWidth <= 300)
                createViews(context, options, place, R.layout.widget_city_retro_horizontal)
            else
                createViews(context, null, place, R.layout.widget_city_retro_horizontal_wider)
            // Replaces the preference colors set by createViews with fixed black digits on the
            // light theme or white on the dark one.
            val useLightTheme = Preferences.getInstance(context).isRetroHorizontalThemeLight()
            if (useLightTheme) {
                views.setBackgroundResource(R.id.clock_hour, R.drawable.widget_retro_digit_bg)
                views.setBackgroundResource(R.id.clock_minute, R.drawable.widget_retro_digit_bg)
                views.setBackgroundResource(R.id.city_name_container, R.drawable.widget_retro_digit_bg)
                views.setBackgroundResource(R.id.date, R.drawable.widget_retro_digit_bg)
                views.setTextColor(R.id.clock_hour, Color.BLACK)
                views.setTextColor(R.id.clock_minute, Color.BLACK)
                views.setTextColor(R.id.clock_ampm, Color.BLACK)
                views.setTextColor(R.id.city_name, Color.BLACK)
                views.setTextColor(R.id.date, Color.BLACK)
            } else {
                views.setBackgroundResource(R.id.clock_hour, R.drawable.widget_retro_digit_bg_black)
                views.setBackgroundResource(R.id.clock_minute, R.drawable.widget_retro_digit_bg_black)
                views.setBackgroundResource(R.id.city_name_container, R.drawable.widget_retro_digit_bg_black)
                views.setBackgroundResource(R.id.date, R.drawable.widget_retro_digit_bg_black)
                views.setTextColor(R.id.clock_hour, Color.WHITE)
                views.setTextColor(R.id.clock_minute, Color.WHITE)
                views.setTextColor(R.id.clock_ampm, Color.WHITE)
                views.setTextColor(R.id.city_name, Color.WHITE)
                views.setTextColor(R.id.date, Color.WHITE)
            }
            return views
        }

        fun createCityView(context: Context, options: Bundle?, place: Place?): RemoteViews {
            val views = createBaseViews(context, options, place, R.layout.widget_city)
            // A minHeight of 0, which a missing key yields, counts as tall. E.g. height 120, width
            // 200 gives a 56 dp clock; height 100 or width 150 gives 36 dp.
            val useBiggerSize = options != null && options.minHeight !in (1..110) && options.minWidth > 160
            if (useBiggerSize) {
                views.setTextViewTextSize(R.id.clock, TypedValue.COMPLEX_UNIT_DIP, 56f)
                views.setTextViewTextSize(R.id.city_name, TypedValue.COMPLEX_UNIT_DIP, 14f)
            } else {
                views.setTextViewTextSize(R.id.clock, TypedValue.COMPLEX_UNIT_DIP, 36f)
                views.setTextViewTextSize(R.id.city_name, TypedValue.COMPLEX_UNIT_DIP, 12f)
            }
            // Overrides the locale date pattern from createBaseViews with the weekday alone; it
            // must stay after that call.
            views.setFormat12Hour(R.id.date, "EEE")
            views.setFormat24Hour(R.id.date, "EEE")
            // The separator shows only in 12-hour mode, matching the am/pm view.
            views.setViewVisible(R.id.text_sep, !Preferences.getInstance(context).uses24HourFormat(context))
            views.setTextColor(R.id.text_sep, Preferences.getInstance(context).getWidgetColors().getTitleColor(context))
            return views
        }

        /**
         * Two city views side by side, a fixed my-location entry and the given place, each nested
         * into its own container.
         */
        fun createDualCityView(context: Context, options: Bundle?, place: Place?): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.widget_city_dual)
            val colors = Preferences.getInstance(context).getWidgetColors()
            views.setBackgroundColor(R.id.view_sep, colors.getSecondaryColor(context))
            views.setBackgroundColor(R.id.layout_current_holder, colors.getBackgroundColor(context))
            // Built in memory on every call rather than read from the database; only placeId and
            // label are set.
            val myLocation = Place().apply {
                placeId = "0"
                label = context.getString(R.string.my_location)
            }
            listOf((R.id.layout_my_loc_holder to myLocation), (R.id.layout_place_holder to place))
                    .forEach { (containerId, place) ->
                        val childViews = createCityView(context, options, place)
                        // Redoes createCityView's sizing using half the width, and must follow
                        // that call so it wins. E.g. minWidth 300 halves to 150, not above 160, so
                        // 36 dp, although 300 alone would pick 56 dp.
                        val useBiggerSize = options != null && options.minHeight !in (1..110) && options.minWidth / 2 > 160
                        if (useBiggerSize) {
                            childViews.setTextViewTextSize(R.id.clock, TypedValue.COMPLEX_UNIT_DIP, 56f)
                            childViews.setTextViewTextSize(R.id.city_name, TypedValue.COMPLEX_UNIT_DIP, 14f)
                        } else {
                            childViews.setTextViewTextSize(R.id.clock, TypedValue.COMPLEX_UNIT_DIP, 36f)
                            childViews.setTextViewTextSize(R.id.city_name, TypedValue.COMPLEX_UNIT_DIP, 12f)
                        }
                        // A transparent child lets the parent background and divider show through.
                        childViews.setBackgroundColor(R.id.layout_current_holder, Color.TRANSPARENT)
                        // Empties the container first, so only the built child is shown there.
                        views.removeAllViews(containerId)
                        views.addView(containerId, childViews)
                    }
            return views
        }

        fun createCityItemView(context: Context, options: Bundle?, place: Place?): RemoteViews {
            return createBaseViews(context, options, place, R.layout.widget_city_item)
        }

        /**
         * Clears the background so rows do not draw their own color panel.
         */
        fun createCityListItemView(context: Context, options: Bundle?, place: Place?): RemoteViews {
            return createBaseViews(context, options, place, R.layout.widget_city_list_item)
                    .apply { setBackgroundColor(R.id.layout_current_holder, Color.TRANSPARENT) }
        }

        fun createVerticalView(context: Context, options: Bundle?, place: Place?): RemoteViews {
            return createViews(context, options, place, R.layout.widget_city_vertical)
                    .apply {
                        // Without options the layout's own text sizes stay. Above 200 dp tall the
                        // digits are 72 dp, otherwise 60 dp, e.g. 180 gives 60.
                        if (options != null) {
                            if (options.minHeight > 200) {
                                setTextViewTextSize(R.id.clock_hour, TypedValue.COMPLEX_UNIT_DIP, 72f)
                                setTextViewTextSize(R.id.clock_minute, TypedValue.COMPLEX_UNIT_DIP, 72f)
                            } else {
                                setTextViewTextSize(R.id.clock_hour, TypedValue.COMPLEX_UNIT_DIP, 60f)
                                setTextViewTextSize(R.id.clock_minute, TypedValue.COMPLEX_UNIT_DIP, 60f)
                            }
                        }
                    }
        }

        fun createRetroView(context: Context, options: Bundle?, place: Place?): RemoteViews {
            // Heights under 80 dp use the short layout; 80 and up, or no options, use the bigger
            // one. E.g. 70 gives widget_city_retro.
            val views = if (options != null && options.minHeight < 80)
                createViews(context, options, place, R.layout.widget_city_retro)
            else
                createViews(context, null, place, R.layout.widget_city_retro_bigger)
            val useLightTheme = Preferences.getInstance(context).isRetroThemeLight()
            if (useLightTheme) {
                views.setBackgroundResource(R.id.clock_hour, R.drawable.widget_retro_digit_bg)
                views.setBackgroundResource(R.id.clock_minute, R.drawable.widget_retro_digit_bg)
                views.setTextColor(R.id.clock_hour, Color.BLACK)
                views.setTextColor(R.id.clock_minute, Color.BLACK)
                views.setTextColor(R.id.clock_ampm, Color.BLACK)
            } else {
                views.setBackgroundResource(R.id.clock_hour, R.drawable.widget_retro_digit_bg_black)
                views.setBackgroundResource(R.id.clock_minute, R.drawable.widget_retro_digit_bg_black)
                views.setTextColor(R.id.clock_hour, Color.WHITE)
                views.setTextColor(R.id.clock_minute, Color.WHITE)
                views.setTextColor(R.id.clock_ampm, Color.WHITE)
            }
            return views
        }
    }
}
