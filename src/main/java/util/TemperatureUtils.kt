package util

import android.content.Context
import kotlin.math.roundToInt

object TemperatureUtils {
    /**
     * Rounded to a whole degree with a degree sign, for example 21.4 gives "21°". The unit is not
     * shown; the value is already in the unit the user chose.
     */
    fun formatTemperature(context: Context, value: Float): String {
        return "${value.roundToInt()}\u00B0"
    }

    fun toFahrenheit(celsius: Float): Float {
        return celsius * 9f / 5f + 32f
    }
}
