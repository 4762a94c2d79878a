package app.util

import android.text.format.Time
import com.selvetor.atlas.R
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

/**
 * Sunrise and sunset from the NOAA solar equations (equation of time and declination from the
 * day of the year), accurate to a minute or two away from the poles.
 */
class SunCalculator {

    /**
     * Sun times for the calendar's date (in the calendar's zone) at the given place. offsetHours is
     * the zone's standard offset, so the result is in standard local time.
     */
    fun calculateFor(calendar: Calendar, latitude: Double, longitude: Double, offsetHours: Double): SunTimes {
        val dayOfYear = calendar[Calendar.DAY_OF_YEAR]
        val gamma = 2 * Math.PI / 365 * (dayOfYear - 1)

        // minutes
        val equationOfTime = 229.18 * (0.000075 + 0.001868 * cos(gamma) - 0.032077 * sin(gamma) -
                0.014615 * cos(2 * gamma) - 0.040849 * sin(2 * gamma))
        // radians
        val declination = 0.006918 - 0.399912 * cos(gamma) + 0.070257 * sin(gamma) -
                0.006758 * cos(2 * gamma) + 0.000907 * sin(2 * gamma) -
                0.002697 * cos(3 * gamma) + 0.00148 * sin(3 * gamma)

        val lat = Math.toRadians(latitude)
        // 90.833 degrees allows for refraction and the size of the sun's disc.
        val cosHourAngle = cos(Math.toRadians(90.833)) / (cos(lat) * cos(declination)) - tan(lat) * tan(declination)

        // Solar noon in minutes after local standard midnight.
        val noon = 720 - 4 * longitude - equationOfTime + offsetHours * 60
        return when {
            // The sun stays below the horizon all day.
            cosHourAngle > 1 -> SunTimes(noon / 60, noon / 60)
            // The sun stays above the horizon all day.
            cosHourAngle < -1 -> SunTimes(noon / 60 - 12, noon / 60 + 12)
            else -> {
                val hourAngle = Math.toDegrees(acos(cosHourAngle))
                SunTimes((noon - 4 * hourAngle) / 60, (noon + 4 * hourAngle) / 60)
            }
        }
    }

    /**
     * Sunrise and sunset in hours after midnight, standard local time (for example 6.5 is 06:30).
     * Values may fall outside 0..24 when the sun rises or sets on the neighbouring day.
     */
    class SunTimes(val sunrise: Double, val sunset: Double) {

        /**
         * Night at the calendar's moment, read in the calendar's zone. Daylight saving is taken
         * off, since sunrise and sunset are in standard time.
         */
        fun isNightCalendar(calendar: Calendar): Boolean {
            return !isDay(sunrise, sunset, standardHours(calendar))
        }

        /**
         * Night at the moment the Time holds, read in its own zone.
         */
        @Suppress("DEPRECATION")
        fun isNightTime(time: Time): Boolean {
            val calendar = Calendar.getInstance(TimeZone.getTimeZone(time.timezone))
            calendar.timeInMillis = time.toMillis(false)
            return isNightCalendar(calendar)
        }

        /**
         * A moon by night and a sun by day.
         */
        fun weatherIconFor(calendar: Calendar): Int {
            return if (isNightCalendar(calendar)) R.drawable.ic_weather_moon else R.drawable.ic_weather_sun
        }

        companion object {
            /**
             * Used before anything is calculated: a plain day from 06:00 to 18:00.
             */
            @JvmField
            val EMPTY = SunTimes(6.0, 18.0)

            /**
             * Hours after midnight of the calendar's wall clock, less any daylight saving.
             */
            fun standardHours(calendar: Calendar): Double {
                val minutes = calendar[Calendar.HOUR_OF_DAY] * 60 + calendar[Calendar.MINUTE] -
                        calendar[Calendar.DST_OFFSET] / 60000
                return minutes / 60.0 + calendar[Calendar.SECOND] / 3600.0
            }

            /**
             * True when hours (0..24) lies between sunrise and sunset, both of which may run past
             * midnight. A day of 24 hours or more is all day, and one of 0 hours is all night.
             */
            fun isDay(sunrise: Double, sunset: Double, hours: Double): Boolean {
                val length = sunset - sunrise
                if (length >= 24) return true
                if (length <= 0) return false
                val rise = ((sunrise % 24) + 24) % 24
                val set = ((sunset % 24) + 24) % 24
                val h = ((hours % 24) + 24) % 24
                return if (rise < set) h >= rise && h < set else h >= rise || h < set
            }
        }
    }
}
