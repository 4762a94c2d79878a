/*
 * Holds one mutable reading of the current weather: times, condition, actual and felt temperature,
 * a text summary, and sunrise and sunset split into hour and minute. Every field is a public var
 * with no checks, so callers can fill them in any order. The companion builds a placeholder
 * reading, `Condition.fromOrdinal` turns an integer back into a condition, and `describe` renders
 * a multi-line debug string.
 */
package weather

import app.util.TimeUtils
import java.util.Date

class CurrentWeather {
    var time: Long = 0
    var updatedAt: Long = 0
    var condition: Condition? = null // weather condition

    var temperature = 0f
    var feelsLike = 0f

    var summary: String? = null // text description

    // Sunrise and sunset hour
    var sunriseHour = 0
    var sunriseMinute = 0
    var sunsetHour = 0
    var sunsetMinute = 0

    companion object CurrentWeatherFactory {
        /**
         * time, updatedAt and feelsLike stay 0. Sunrise defaults to 6:00 and sunset to 18:00.
         */
        fun createUnknown(): CurrentWeather {
            val weather = CurrentWeather()
            weather.condition = Condition.UNKNOWN
            weather.temperature = -1f
            weather.summary = "Unknown"
            weather.sunriseHour = 6
            weather.sunriseMinute = 0
            weather.sunsetHour = 18
            weather.sunsetMinute = 0
            return weather
        }
    }

    /**
     * `fromOrdinal` matches on declaration position, so inserting or reordering entries changes
     * which condition a stored integer maps back to.
     */
    enum class Condition {
        TORNADO,
        TROPICAL_STORM,
        HURRICANE,
        SEVERE_THUNDERSTORMS,
        THUNDERSTORMS,
        MIXED_RAIN_AND_SNOW,
        MIXED_RAIN_AND_SLEET, MIXED_SHOW_AND_SLEET,
        FREEZING_DRIZZLE, DRIZZLE,
        FREEZING_RAIN,
        SHOWERS_1, SHOWERS_2,
        SNOW_FLURRIES, LIGHT_SNOW_SHOWERS,
        BLOWING_SNOW, SNOW,
        HAIL, SLEET,
        DUST, FOGGY, HAZE, SMOKY, BLUSTERY,
        WINDY, COLD,
        CLOUDY, MOSTLY_CLOUDY_NIGHT, MOSTLY_CLOUDY_DAY, PARTLY_CLOUDY_NIGHT, PARTLY_CLOUDY_DAY,
        CLEAR_NIGHT, SUNNY, FAIR_NIGHT, FAIR_DAY,
        MIXED_RAIN_AND_HAIL, HOT,
        ISOLATED_THUNDERSTORMS, SCATTERED_THUNDERSTORMS_1, SCATTERED_THUNDERSTORMS_2,
        SCATTERED_SHOWERS, HEAVY_SNOW_1, SCATTERED_SNOW_SHOWERS, HEAVY_SNOW_2,
        PARTLY_CLOUDY, THUNDERSHOWERS, SNOW_SHOWERS, ISOLATED_THUNDERSHOWERS,
        CLEAR, RAIN,
        UNKNOWN;

        companion object ConditionLookup {
            /**
             * Scans `values()` linearly and falls back to `UNKNOWN` instead of throwing. For
             * example, 4 gives THUNDERSTORMS, while 51 and -1 both give UNKNOWN, as does 50, which
             * is `UNKNOWN`'s own ordinal.
             */
            fun fromOrdinal(ordinal: Int): Condition {
                for (c in values())
                    if (c.ordinal == ordinal) return c
                return UNKNOWN
            }
        }
    }

    /**
     * condition, feelsLike and updatedAt are not included.
     */
    fun describe(): String {
        // No newline follows the opening brace, so TEMP sits on the same line, and each field line
        // after it ends in a newline.
        var string = "WEATHER:{"
        string = "${string}TEMP: $temperature\n"
        string = "${string}TEXT: $summary\n"
        string = "${string}SUNRISE-H: $sunriseHour\n"
        string = "${string}SUNRISE-M: $sunriseMinute\n"
        string = "${string}SUNSET-H: $sunsetHour\n"
        string = "${string}SUNSET-M: $sunsetMinute\n"
        // `trimIndent` drops the blank first and last lines and the indent, so only "TIME:
        // <formatted time>" is appended and the closing brace follows it directly; a time of 0
        // formats the epoch.
        string += "\n               TIME: ${TimeUtils.dateFormat.format(Date(time))}\n               ".trimIndent()
        string = "${string}}"
        return string
    }
}
