/*
 * Shows one place as a list row: its name, its clock, a day label, its offset from a reference
 * zone, a day/night image and its weather. In NORMAL mode a self-ticking TextClock shows the
 * place's own time; in CONVERTING mode a plain text clock shows the reference Calendar's instant
 * in the place's zone. bindPlace is the central path: it sets the label and offset, then hands
 * over to showLocalClock or showConvertedClock. Preferences are read once at construction and
 * re-read by onSharedPreferenceChanged, which then rebinds. onFinishInflate must run before any
 * binding, and for an unselected row setReferenceTime must come before bindPlace.
 */
package com.selvetor.atlas.views

import android.content.Context
import android.content.SharedPreferences
import android.text.format.DateUtils
import android.text.format.Time
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextClock
import android.widget.TextView
import app.place.Place
import app.settings.ListState
import app.settings.Preferences
import app.settings.Theme
import app.settings.TimeLabels
import util.ColorScheme
import app.util.ConnectivityUtils
import app.util.FontCache
import util.TemperatureUtils
import app.util.TimeUtils
import app.util.TimeZoneFormatter
import com.selvetor.atlas.R
import com.selvetor.atlas.activity.PlaceAdapter
import weather.WeatherIcons
import weather2.WeatherReporter
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import kotlin.math.abs

/**
 * Receives both weather updates and preference changes, but does not register itself for either
 * callback.
 */
class PlaceListItemView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), WeatherReporter.Listener, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Recreated in the place's zone on every bindPlace; updateClock only moves its instant, so
     * bindPlace must run first or the !! throws.
     */
    private var placeCalendar: Calendar? = null
    /**
     * Its zone is the baseline for the offset text and its instant is the time shown in converting
     * mode; if it is null, binding an unselected row throws.
     */
    private var referenceCalendar: Calendar? = null
    /**
     * Marks the row whose zone is the reference: it shows "+00:00" and the selection icon, and
     * never gets ahead/behind-day labels.
     */
    private var selected = false

    private lateinit var mLabel: TextView
    private lateinit var mDayOfWeek: TextView
    private lateinit var mDayFull: TextView
    private lateinit var mTimeDiff: TextView
    private lateinit var mDigitalClock: TextClock
    private lateinit var mConvertedDigitalClock: TextView
    private lateinit var mConvertedDigitalClockAmPm: TextView
    private lateinit var mTimeImage: ImageView
    private lateinit var mWeatherInfos: View
    private lateinit var mLoadingWeather: View
    private lateinit var mWeatherIcon: ImageView
    private lateinit var mWeatherTemp: TextView
    private lateinit var mSelectedIndic: ImageView

    /**
     * Supplies the weather reporter; if it is null, no weather request is made.
     */
    var adapter: PlaceAdapter? = null

    var mPlace: Place? = null

    private var use24Hour = false
    private var leadingZero = false

    private var showDay = false
    private var showWeather = false
    private var useFeelsLike = false
    private var useFahrenheit = false
    private var colorMode: ColorScheme.Style = ColorScheme.Style.DEFAULT

    var mode = ListState.NORMAL
        set(value) {
            // updateWeatherVisibility runs first, so in normal mode refresh can hide the weather
            // again (weather off, no coordinates); converting mode leaves it hidden.
            if (value != field) {
                // An equal value is ignored, so setting the same mode again causes no rebind.
                field = value
                updateWeatherVisibility(field)
                refresh()
            }
        }


    /**
     * Snapshot of the display preferences; onSharedPreferenceChanged keeps each field current
     * afterwards.
     */
    init {
        val pref = Preferences.getInstance(context)
        use24Hour = pref.uses24HourFormat(context)
        leadingZero = pref.isLeadingZero()
        showDay = pref.isShowDay()
        showWeather = pref.isShowWeather()
        useFeelsLike = pref.isUseFeelLike()
        useFahrenheit = pref.isFDegree()
        colorMode = if (pref.isTimeSimpleColor()) ColorScheme.Style.DEFAULT_SIMPLE else ColorScheme.Style.DEFAULT
    }

    override fun onWeatherUpdated(place: Place) {
        // Updates for any other place are ignored, so one reporter can serve every row.
        if (mPlace != null && mPlace == place)
            bindPlace(place)
    }

    fun bindPlace(newPlace: Place?) {
        // A null place leaves the row showing whatever it was last bound to.
        if (newPlace == null) return

        mPlace = newPlace
        // A blank or null name falls back to the label.
        mLabel.text = if (!newPlace.name.isNullOrBlank()) newPlace.name else newPlace.label
        placeCalendar = Calendar.getInstance(newPlace.resolveTimeZone())

        if (selected) {
            mSelectedIndic.visibility = View.VISIBLE
            mTimeDiff.text = "+00:00"
        } else {
            mSelectedIndic.visibility = View.INVISIBLE
            val currentTime = System.currentTimeMillis()
            // Both offsets are taken at the current instant, so daylight saving in either zone is
            // counted.
            val tzOffset = newPlace.resolveTimeZone().getOffset(currentTime)
            val referenceOffset = referenceCalendar!!.timeZone.getOffset(currentTime)
            val delta = tzOffset - referenceOffset

            // Integer division truncates toward zero, so abs gives the magnitude and the sign
            // comes from delta. Example: a delta of -12,600,000 ms gives hours 3 and minutes
            // 1,800,000 / 60,000 = 30, shown as "-03:30".
            val hours = abs(delta.toLong() / DateUtils.HOUR_IN_MILLIS)
            val minutes = abs(delta.toLong() % DateUtils.HOUR_IN_MILLIS) / DateUtils.MINUTE_IN_MILLIS

            mTimeDiff.text = if (delta >= 0) {
                "+%02d:%02d".format(hours, minutes)
            } else {
                "-%02d:%02d".format(hours, minutes)
            }
        }

        // Any other ListState leaves the clock views as they were.
        when (mode) {
            ListState.NORMAL -> showLocalClock()

            ListState.CONVERTING -> showConvertedClock()

            else -> {
            }
        }
    }

    private fun showConvertedClock() {
        mDigitalClock.visibility = View.GONE
        mConvertedDigitalClock.visibility = View.VISIBLE

        mTimeDiff.visibility = View.VISIBLE

        // updateClock sets this label again when the row is converting and not selected.
        mDayOfWeek.visibility = View.INVISIBLE
        mDayFull.visibility = View.GONE

        updateClock(referenceCalendar)
    }

    private fun showLocalClock()
    {
        val now = Calendar.getInstance()

        val p = mPlace!!

        val zone = p.resolveTimeZone()
        if (showDay) {
            // TEMP_DATE and DATE_FORMAT are shared by every row, so both are set again before each
            // format.
            TEMP_DATE.time = now.timeInMillis
            DATE_FORMAT.timeZone = zone
            mDayFull.text = DATE_FORMAT.format(TEMP_DATE)
            mDayFull.visibility = View.VISIBLE
            mDayOfWeek.visibility = View.INVISIBLE
        } else {
            // The weekday is shown only when it differs from the device's default zone. Example:
            // device Monday 23:00 and place three hours ahead gives Tuesday, so the label appears.
            // The current location never shows it.
            if (!p.isCurrentLocation) {
                now.timeZone = zone
                if (now[Calendar.DAY_OF_WEEK] != Calendar.getInstance()[Calendar.DAY_OF_WEEK]) {
                    mDayOfWeek.text = TimeZoneFormatter.formatDay(now)
                    mDayOfWeek.visibility = View.VISIBLE
                } else {
                    mDayOfWeek.visibility = View.INVISIBLE
                }
            } else {
                mDayOfWeek.visibility = View.INVISIBLE
            }
            mDayFull.visibility = View.GONE
        }
        mDigitalClock.visibility = View.VISIBLE
        mConvertedDigitalClock.visibility = View.GONE
        // The TextClock then ticks on its own in the place's zone; updateClock is not needed in
        // this mode.
        mDigitalClock.timeZone = zone.id
        now.timeZone = zone
        // The AM/PM text is computed once per bind, so it changes only when the row is bound
        // again.
        mConvertedDigitalClockAmPm.text = amPmLabelOf(HELPER, now)

        mTimeDiff.visibility = View.VISIBLE

        updateWeather(TimeUtils.nowInZone(zone))
        // The colour depends on the place's local time relative to its sunrise and sunset.
        val color = colorMode.textColor(now, p.astroData.sunrise, p.astroData.sunset)
        mDigitalClock.setTextColor(color)
        mConvertedDigitalClockAmPm.setTextColor(color)
        mTimeImage.setImageResource(p.astroData.weatherIconFor(now))
        // The icon and the AM/PM colour are now the local ones, so the next converted clock sets its
        // own again.
        lastImageRes = 0
        lastTextColor = 0
    }

    /**
     * Checks run in order and stop at the first match: weather off, no coordinates, fresh cached
     * weather, offline, location disabled for the current location; otherwise it shows a spinner
     * and requests weather.
     */
    private fun updateWeather(now: Time?) {
        if (!showWeather) {
            mWeatherInfos.visibility = View.GONE
            return
        }

        val p = mPlace!!
        if (p.hasNoCoordinates()) {
            mWeatherInfos.visibility = View.GONE
            // Without coordinates the offset and day label are hidden too, so the row shows only
            // name and clock.
            mTimeDiff.visibility = View.INVISIBLE
            mDayOfWeek.visibility = View.INVISIBLE
            return
        }

        mWeatherTemp.text = ""
        mWeatherIcon.visibility = View.VISIBLE

        mWeatherInfos.visibility = View.VISIBLE
        mLoadingWeather.visibility = View.GONE
        // While weather is shown it takes the offset's place.
        mTimeDiff.visibility = View.GONE

        val condition = p.weather

        if (condition != null && !WeatherReporter.needsUpdate(p)) {
            // now must be non-null here; showLocalClock passes the current time in the place's
            // zone.
            val isDay = !p.astroData.isNightTime(now!!)
            mWeatherIcon.setImageResource(WeatherIcons.getIconRes(condition.condition, isDay))

            val temp = if (useFeelsLike) condition.feelsLike else condition.temperature
            mWeatherTemp.text = TemperatureUtils.formatTemperature(context, convertTemperature(temp))
            mWeatherInfos.visibility = View.VISIBLE

            return
        }

        // Offline, the row keeps the unknown-weather icon with an empty temperature and sends no
        // request.
        if (!ConnectivityUtils.isNetworkConnected(context)) {
            mWeatherIcon.setImageResource(R.drawable.ic_weather_unknown)
            return
        }

        if (p.isCurrentLocation) {
            if (!ConnectivityUtils.isLocationEnabled(context)) {
                mWeatherIcon.setImageResource(R.drawable.ic_location_not_available)
                return
            }
            mLoadingWeather.visibility = View.VISIBLE
            mWeatherIcon.visibility = View.GONE
        } else {
            mLoadingWeather.visibility = View.VISIBLE
            mWeatherIcon.visibility = View.GONE
        }

        if (!p.hasNoCoordinates()) {
            // The result comes back through onWeatherUpdated, which rebinds this row.
            adapter?.weatherReporter?.requestWeather(p)
        }
    }

    /**
     * Only stores the values; nothing is redrawn until the next bindPlace or updateClock.
     */
    fun setReferenceTime(cal: Calendar?, isSelected: Boolean) {
        referenceCalendar = cal
        selected = isSelected
    }

    /**
     * Caches of the last colour and icon applied to the converted clock, so repeated updateClock
     * calls skip setting unchanged values.
     */
    private var lastTextColor = 0
    private var lastImageRes = 0

    fun updateClock(time: Calendar?) {
        val placeCalendar = this.placeCalendar!!
        // Copying only the instant makes the fields below read in the place's zone, not the zone
        // of time.
        placeCalendar.timeInMillis = time!!.timeInMillis

        var hour = placeCalendar[Calendar.HOUR_OF_DAY]
        // In 12-hour mode, 13 becomes 1, and both 0 and 12 end up as 12 (12 → 0 → 12).
        if (!use24Hour && hour >= 12) hour -= 12
        if (!use24Hour && hour == 0) hour = 12
        if (hour == 24) hour = 0

        val minute = placeCalendar[Calendar.MINUTE]

        // The leading-zero setting affects only the hour; minutes are always two digits, e.g. 7:05
        // gives "7:05" or "07:05".
        val text = (if (hour < 10 && leadingZero) "0$hour" else hour.toString()) + ":" + (if (minute < 10) "0$minute" else minute.toString())
        mConvertedDigitalClock.text = text

        // In 24-hour mode the AM/PM view is hidden, so its text is left untouched.
        if (!use24Hour) {
            val amPm = amPmLabelOf(HELPER, placeCalendar)
            if (amPm !== mConvertedDigitalClockAmPm.text) {
                mConvertedDigitalClockAmPm.text = amPm
            }
        }

        val p = mPlace!!
        val icon = p.astroData.weatherIconFor(placeCalendar)
        if (icon != lastImageRes) {
            mTimeImage.setImageResource(icon)
            lastImageRes = icon
        }

        val color = colorMode.textColor(placeCalendar, p.astroData.sunrise, p.astroData.sunset)
        if (color != lastTextColor) {
            mConvertedDigitalClock.setTextColor(color)
            mConvertedDigitalClockAmPm.setTextColor(color)
            lastTextColor = color
        }

        if (mode.isConverting && !selected) {
            // Both calendars hold the same instant in different zones, so this compares calendar
            // days. Example: reference Monday 23:00 and place three hours ahead gives Tuesday
            // 02:00, result 1, ahead-one-day label.
            when (compareDates(HELPER, placeCalendar, time)) {
                -1 -> {
                    mDayOfWeek.visibility = View.VISIBLE
                    if (TimeLabels.behind1Day !== mDayOfWeek.text)
                        mDayOfWeek.text = TimeLabels.behind1Day
                }
                1 -> {
                    mDayOfWeek.visibility = View.VISIBLE
                    if (TimeLabels.ahead1Day !== mDayOfWeek.text)
                        mDayOfWeek.text = TimeLabels.ahead1Day
                }
                else -> mDayOfWeek.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Fills every lateinit view; bindPlace, updateClock and the preference handler all need it to
     * have run.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        mLabel = findViewById(R.id.city_name)
        mDayOfWeek = findViewById(R.id.city_day)
        mDayFull = findViewById(R.id.city_day_full)
        mTimeDiff = findViewById(R.id.text_time_diff)
        mDigitalClock = findViewById(R.id.digital_clock)
        mConvertedDigitalClock = findViewById(R.id.digital_clock_converted)
        mConvertedDigitalClockAmPm = findViewById(R.id.digital_clock_converted_ampm)
        mTimeImage = findViewById(R.id.img_time_range)
        mWeatherInfos = findViewById(R.id.layout_weather_infos)
        mLoadingWeather = findViewById(R.id.progress)
        mWeatherIcon = findViewById(R.id.img_weather_icon)
        mWeatherTemp = findViewById(R.id.text_weather_temp)
        mSelectedIndic = findViewById(R.id.img_selected_city)

        FontCache.getInstance().applyTypeface(context, "futura_light", mDigitalClock)
        FontCache.getInstance().applyTypeface(context, "futura_light", mConvertedDigitalClock)

        if (use24Hour) {
            val timeFormat = if (leadingZero) "kk:mm" else "k:mm"
            // Setting both patterns to the same value makes the TextClock use this format whatever
            // the system 24-hour setting is.
            mDigitalClock.format24Hour = timeFormat
            mDigitalClock.format12Hour = timeFormat
            mConvertedDigitalClockAmPm.visibility = View.GONE
        } else {
            val timeFormat = if (leadingZero) "hh:mm" else "h:mm"
            mDigitalClock.format24Hour = timeFormat
            mDigitalClock.format12Hour = timeFormat
            mConvertedDigitalClockAmPm.visibility = View.VISIBLE
        }

        mSelectedIndic.setColorFilter(Preferences.getColorFromAttr(context, android.R.attr.textColorPrimary))
        mWeatherIcon.setColorFilter(Preferences.getColorFromAttr(context, android.R.attr.textColorSecondary))
        mTimeImage.setColorFilter(Preferences.getColorFromAttr(context, android.R.attr.textColorPrimary))

        // Under the black theme the clocks draw without a shadow layer.
        if (Preferences.getInstance(context).theme === Theme.BLACK) {
            mDigitalClock.paint.clearShadowLayer()
            mConvertedDigitalClock.paint.clearShadowLayer()
            mConvertedDigitalClockAmPm.paint.clearShadowLayer()
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        val pref = Preferences.getInstance(context)
        var updateTimeFormat = false

        // A null key or any key not listed returns without rebinding.
        if (key != null) {
            when (key) {
                "PREF_TIME_FORMAT",
                "PREF_LEADING_ZERO" -> {
                    updateTimeFormat = true
                }

                "PREF_SHOW_DAY" -> {
                    showDay = pref.isShowDay()
                }

                "PREF_SHOW_WEATHER" -> {
                    showWeather = pref.isShowWeather()
                }

                "PREF_USE_FEEL_LIKE" -> {
                    useFeelsLike = pref.isUseFeelLike()
                }

                "PREF_TIME_SIMPLE_COLOR" -> {
                    colorMode = if (pref.isTimeSimpleColor()) ColorScheme.Style.DEFAULT_SIMPLE else ColorScheme.Style.DEFAULT
                }

                "PREF_F_DEGREE" -> {
                    useFahrenheit = pref.isFDegree()
                }

                else -> return
            }
            // The same pattern setup as in onFinishInflate, applied again with the new values.
            if (updateTimeFormat) {

                use24Hour = pref.uses24HourFormat(context)
                leadingZero = pref.isLeadingZero()

                if (use24Hour) {
                    val timeFormat = if (leadingZero) "kk:mm" else "k:mm"
                    mDigitalClock.format24Hour = timeFormat
                    mDigitalClock.format12Hour = timeFormat
                    mConvertedDigitalClockAmPm.visibility = View.GONE
                } else {
                    val timeFormat = if (leadingZero) "hh:mm" else "h:mm"
                    mDigitalClock.format24Hour = timeFormat
                    mDigitalClock.format12Hour = timeFormat
                    mConvertedDigitalClockAmPm.visibility = View.VISIBLE
                }
            }
            refresh()
        }
    }

    private fun convertTemperature(temp: Float): Float {
        // Without the Fahrenheit setting the value is shown as received.
        return if (useFahrenheit) TemperatureUtils.toFahrenheit(temp) else temp
    }

    fun refresh() {
        bindPlace(mPlace)
    }

    private fun updateWeatherVisibility(mode: ListState) {
        // Converting hides weather; in other modes it is shown here and then updateWeather decides
        // its final state during refresh.
        when (mode) {
            ListState.CONVERTING -> mWeatherInfos.visibility = View.GONE
            else -> mWeatherInfos.visibility = View.VISIBLE
        }
    }

    private class TimeHelper {
        // Returns -1, 0 or 1 as the first calendar's day is before, the same as or after the second's
        fun compareDays(first: Calendar, second: Calendar): Int {
            // Years are compared first so day-of-year works across a year boundary: 31 December
            // against 1 January of the next year gives -1, not 1.
            val y1 = first[Calendar.YEAR]
            val y2 = second[Calendar.YEAR]
            if (y1 - y2 != 0) {
                return Integer.signum(y1 - y2)
            }
            val day1 = first[Calendar.DAY_OF_YEAR]
            val day2 = second[Calendar.DAY_OF_YEAR]
            return if (day1 - day2 != 0) {
                Integer.signum(day1 - day2)
            } else 0
        }

        fun amPmLabel(date: Calendar?): String? {
            // Hours 12 to 23 count as PM, 0 to 11 as AM.
            return if (date!![Calendar.HOUR_OF_DAY] >= 12) TimeLabels.pmLabel else TimeLabels.amLabel
        }
    }

    companion object {
        /**
         * Shared by every row in the process rather than kept per view.
         */
        private val HELPER = TimeHelper()

        private val DATE_FORMAT = DateFormat.getDateInstance(DateFormat.MEDIUM)
        private val TEMP_DATE = Date()

        private fun compareDates(helper: TimeHelper, first: Calendar, second: Calendar) = helper.compareDays(first, second)
        private fun amPmLabelOf(helper: TimeHelper, date: Calendar?) = helper.amPmLabel(date)
    }
}
