/*
 * Caches the locale's AM and PM markers and two day-offset strings; every field stays null until
 * loadLabels runs.
 */
package app.settings

import android.content.Context
import com.selvetor.atlas.R
import java.text.SimpleDateFormat
import java.util.Calendar

object TimeLabels {

    var amLabel: String? = null
        private set
    var pmLabel: String? = null
        private set
    var ahead1Day: String? = null
        private set
    var behind1Day: String? = null
        private set

    fun loadLabels(context: Context) {
        val sdf = SimpleDateFormat("a", context.resources.configuration.locale)
        val calendar = Calendar.getInstance()

        // Only the hour matters to the "a" pattern: formatting 10:00 gives the morning marker and
        // 20:00 the evening one.
        calendar[Calendar.HOUR_OF_DAY] = 10
        amLabel = sdf.format(calendar.time)
        calendar[Calendar.HOUR_OF_DAY] = 20
        pmLabel = sdf.format(calendar.time)

        ahead1Day = context.getString(R.string.ahead_1_day)
        behind1Day = context.getString(R.string.behind_1_day)
    }
}
