package app.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

object TimeZoneFormatter {
    /**
     * The zone's offset now, daylight saving included, as "GMT+09:00", "GMT-03:30" or
     * "GMT+00:00".
     */
    fun format(timeZone: TimeZone): String {
        val offsetMinutes = timeZone.getOffset(System.currentTimeMillis()) / 60000
        val sign = if (offsetMinutes < 0) '-' else '+'
        val minutes = abs(offsetMinutes)
        return String.format(Locale.US, "GMT%c%02d:%02d", sign, minutes / 60, minutes % 60)
    }

    /**
     * The short weekday name of the calendar's day in its own zone, for example "Tue".
     */
    fun formatDay(calendar: Calendar): String {
        val format = SimpleDateFormat("EEE", Locale.getDefault())
        format.timeZone = calendar.timeZone
        return format.format(calendar.time)
    }
}
