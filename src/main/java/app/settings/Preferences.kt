/*
 * Wraps the app's default SharedPreferences in one shared instance and turns stored keys into
 * typed getters and setters for sort order, clock, weather and widget settings. Callers obtain it
 * through getInstance, which builds it once from the application context and reuses it until clear
 * drops it. Setters write with apply, so the next getter sees the new value at once while the disk
 * write finishes in the background. Each getter supplies its own default for a key that was never
 * written.
 */
package app.settings

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.text.format.DateFormat
import androidx.preference.PreferenceManager

/**
 * The constructor is private so instances come only from getInstance, and holding the application
 * context keeps the shared instance from pinning an Activity.
 */
class Preferences private constructor(val context: Context) {
    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    fun setSortOrder(order: Int) {
        prefs.edit().putInt(KEY_SORT_ORDER, order).apply()
    }

    val sortOrder: Int
        get() = prefs.getInt(KEY_SORT_ORDER, 0)

    /**
     * The interval is stored as a string rather than an int, and defaults to "15" when the key was
     * never written.
     */
    fun getScrollingInterval(): String {
        return prefs.getString(PREF_SCROLLING_INTERVAL, "15")!!
    }

    fun isShowDay(): Boolean {
        return prefs.getBoolean(PREF_SHOW_DAY, false)
    }

    fun isShowWeather(): Boolean {
        return prefs.getBoolean(PREF_SHOW_WEATHER, false)
    }

    fun setWidgetShowMyLocation(value: Boolean) {
        prefs.edit().putBoolean(PREF_WIDGET_SHOW_MY_LOCATION, value).apply()
    }

    fun isWidgetShowMyLocation(): Boolean {
        // Unlike the other boolean flags here, this one defaults to true.
        return prefs.getBoolean(PREF_WIDGET_SHOW_MY_LOCATION, true)
    }

    val widgetTextColor: Int
        get() = prefs.getInt(PREF_WIDGET_TEXT_COLOR, Color.WHITE)

    fun setWidgetTextColor(color: Int) {
        prefs.edit().putInt(PREF_WIDGET_TEXT_COLOR, color).apply()
    }

    val widgetBgColor: Int
        get() = prefs.getInt(PREF_WIDGET_BG_COLOR, Color.BLACK)

    fun setWidgetBgColor(color: Int) {
        prefs.edit().putInt(PREF_WIDGET_BG_COLOR, color).apply()
    }

    val widgetBgTrans: Int
        get() = prefs.getInt(PREF_WIDGET_BG_TRANS, 0)

    fun setWidgetBgTrans(trans: Int) {
        prefs.edit().putInt(PREF_WIDGET_BG_TRANS, trans).apply()
    }

    /**
     * Only the true-black switch is read, so this yields BLACK or DARK and never LIGHT.
     */
    val theme: Theme
        get() {
            if (prefs.getBoolean(PREF_TRUE_BLACK, false)) {
                return Theme.BLACK
            }
            return Theme.DARK
        }

    fun isCompact(): Boolean {
        return prefs.getBoolean(PREF_COMPACT, false)
    }

    fun isFDegree(): Boolean {
        return prefs.getBoolean(PREF_F_DEGREE, false)
    }

    fun isUseFeelLike(): Boolean {
        return prefs.getBoolean(PREF_USE_FEEL_LIKE, false)
    }

    fun isLeadingZero(): Boolean {
        return prefs.getBoolean(PREF_LEADING_ZERO, false)
    }

    fun isTimeSimpleColor(): Boolean {
        return prefs.getBoolean(PREF_TIME_SIMPLE_COLOR, false)
    }

    fun getTimeFormat(): String {
        return prefs.getString(PREF_TIME_FORMAT, "")!!
    }

    /**
     * "24H" forces 24-hour time and "DEFAULT" follows the device setting for the given context.
     * Any other value, including the empty default, means 12-hour. For example, "DEFAULT" on a
     * device set to 24-hour returns true.
     */
    fun uses24HourFormat(context: Context): Boolean {
        val timeFormat = getTimeFormat()
        return "24H" == timeFormat
                || "DEFAULT" == timeFormat && DateFormat.is24HourFormat(context)
    }

    /**
     * WidgetColors copies the three widget values when it is built, so a later setter call is not
     * seen by an object obtained earlier.
     */
    fun getWidgetColors(): WidgetColors {
        return WidgetColors(this)
    }

    fun isRetroThemeLight(): Boolean {
        return prefs.getBoolean(KEY_RETRO_THEME_LIGHT, false)
    }

    fun setRetroThemeLight(value: Boolean) {
        prefs.edit().putBoolean(KEY_RETRO_THEME_LIGHT, value).apply()
    }

    fun isRetroHorizontalThemeLight(): Boolean {
        return prefs.getBoolean(KEY_RETRO_HORIZONTAL_THEME_LIGHT, false)
    }

    fun setRetroHorizontalThemeLight(value: Boolean) {
        prefs.edit().putBoolean(KEY_RETRO_HORIZONTAL_THEME_LIGHT, value).apply()
    }

    fun isWidgetDynamicColor(): Boolean {
        return prefs.getBoolean(KEY_WIDGET_DYNAMIC_COLOR, false)
    }

    fun setWidgetDynamicColor(value: Boolean) {
        prefs.edit().putBoolean(KEY_WIDGET_DYNAMIC_COLOR, value).apply()
    }


    companion object {
        const val PREF_SCROLLING_INTERVAL = "PREF_SCROLLING_INTERVAL"
        const val PREF_SHOW_DAY = "PREF_SHOW_DAY"
        const val PREF_SHOW_WEATHER = "PREF_SHOW_WEATHER"
        const val PREF_WIDGET_SHOW_MY_LOCATION = "PREF_WIDGET_SHOW_MY_LOCATION"

        const val KEY_SORT_ORDER = "KEY_SORT_ORDER"

        private const val PREF_WIDGET_TEXT_COLOR = "PREF_WIDGET_TEXT_COLOR"
        private const val PREF_WIDGET_BG_COLOR = "PREF_WIDGET_BG_COLOR"
        private const val PREF_WIDGET_BG_TRANS = "PREF_WIDGET_BG_TRANS"
        private const val PREF_COMPACT = "PREF_COMPACT"
        private const val PREF_TRUE_BLACK = "PREF_TRUE_BLACK"
        private const val PREF_F_DEGREE = "PREF_F_DEGREE"
        private const val PREF_USE_FEEL_LIKE = "PREF_USE_FEEL_LIKE"
        private const val PREF_LEADING_ZERO = "PREF_LEADING_ZERO"
        private const val PREF_TIME_FORMAT = "PREF_TIME_FORMAT"
        private const val PREF_TIME_SIMPLE_COLOR = "PREF_TIME_SIMPLE_COLOR"
        private const val KEY_RETRO_THEME_LIGHT = "KEY_RETRO_THEME_LIGHT"
        private const val KEY_RETRO_HORIZONTAL_THEME_LIGHT = "KEY_RETRO_HORIZONTAL_THEME_LIGHT"
        private const val KEY_WIDGET_DYNAMIC_COLOR = "KEY_WIDGET_DYNAMIC_COLOR"

        private var instance: Preferences? = null

        /**
         * The first call creates the instance. Later calls ignore the passed context and return
         * the same object.
         */
        fun getInstance(context: Context): Preferences {
            var instance = this.instance
            if (instance == null) {
                instance = Preferences(context.applicationContext)
                this.instance = instance
            }
            return instance
        }

        /**
         * Dropping the reference makes the next getInstance build a fresh wrapper.
         */
        fun clear() {
            instance = null
        }

        /**
         * Resolves a color attribute from the context's theme and returns 0 when the attribute is
         * not set. The finally block recycles the TypedArray even if getColor throws.
         */
        fun getColorFromAttr(context: Context, attr: Int): Int {
            val typedArray = context.theme.obtainStyledAttributes(intArrayOf(attr))
            try {
                return typedArray.getColor(0, 0)
            } finally {
                typedArray.recycle()
            }
        }
    }
}
