package util

import app.util.SunCalculator
import java.util.Calendar

object ColorScheme {
    private const val NIGHT = 0xFF5C7CFA.toInt()
    private const val DAWN = 0xFFFF8A65.toInt()
    private const val DAY = 0xFFFFB300.toInt()
    private const val DUSK = 0xFFF06292.toInt()

    /**
     * Half an hour either side of sunrise and sunset counts as dawn and dusk.
     */
    private const val TWILIGHT_HOURS = 0.5

    enum class Style {
        /**
         * Night, dawn, day and dusk colours.
         */
        DEFAULT {
            override fun textColor(calendar: Calendar, sunrise: Double, sunset: Double): Int {
                val hours = SunCalculator.SunTimes.standardHours(calendar)
                return when {
                    SunCalculator.SunTimes.isDay(sunrise - TWILIGHT_HOURS, sunrise + TWILIGHT_HOURS, hours) -> DAWN
                    SunCalculator.SunTimes.isDay(sunset - TWILIGHT_HOURS, sunset + TWILIGHT_HOURS, hours) -> DUSK
                    SunCalculator.SunTimes.isDay(sunrise, sunset, hours) -> DAY
                    else -> NIGHT
                }
            }
        },

        /**
         * Only a day and a night colour.
         */
        DEFAULT_SIMPLE {
            override fun textColor(calendar: Calendar, sunrise: Double, sunset: Double): Int {
                val hours = SunCalculator.SunTimes.standardHours(calendar)
                return if (SunCalculator.SunTimes.isDay(sunrise, sunset, hours)) DAY else NIGHT
            }
        };

        /**
         * The clock colour at the calendar's wall-clock time, with sunrise and sunset in standard
         * local hours as SunCalculator gives them.
         */
        abstract fun textColor(calendar: Calendar, sunrise: Double, sunset: Double): Int
    }
}
