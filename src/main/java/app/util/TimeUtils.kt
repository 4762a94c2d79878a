package app.util

import android.text.format.Time
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

@Suppress("DEPRECATION")
class TimeUtils private constructor() {

    /**
     * A new Time set to the current moment in the device's zone.
     */
    fun now(): Time {
        val time = Time()
        time.setToNow()
        return time
    }

    companion object {
        val instance = TimeUtils()

        /**
         * Shared and not thread-safe; used for log and debug text.
         */
        val dateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

        /**
         * A new Time set to the current moment in the zone. Its gmtoff is the zone's offset now,
         * in seconds, daylight saving included.
         */
        fun nowInZone(zone: TimeZone): Time {
            val time = Time(zone.id)
            time.setToNow()
            return time
        }
    }
}
