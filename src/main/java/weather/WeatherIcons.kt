/*
 * Maps a weather condition to a drawable resource id. Most conditions map to a fixed icon. A few
 * general ones choose a sun or moon variant from `isDay`, while conditions whose names already say
 * day or night ignore the flag. Only null and `UNKNOWN` reach the `else` branch, which returns the
 * unknown icon.
 */
package weather

import com.selvetor.atlas.R

object WeatherIcons {
    fun getIconRes(condition: CurrentWeather.Condition?, isDay: Boolean): Int = when (condition) {
        // Cloud icons have no day or night variant, so both mostly-cloudy conditions get the plain
        // cloud regardless of `isDay`.
        CurrentWeather.Condition.CLOUDY,
        CurrentWeather.Condition.MOSTLY_CLOUDY_NIGHT,
        CurrentWeather.Condition.MOSTLY_CLOUDY_DAY -> R.drawable.ic_weather_cloud
        // Only the general PARTLY_CLOUDY reads `isDay`; the named variants below are fixed, so
        // PARTLY_CLOUDY_NIGHT with `isDay` true still yields the moon icon.
        CurrentWeather.Condition.PARTLY_CLOUDY -> if (isDay) {
            R.drawable.ic_weather_cloud_n_sun
        } else {
            R.drawable.ic_weather_cloud_n_moon
        }
        CurrentWeather.Condition.PARTLY_CLOUDY_NIGHT,
        CurrentWeather.Condition.FAIR_NIGHT -> R.drawable.ic_weather_cloud_n_moon
        CurrentWeather.Condition.PARTLY_CLOUDY_DAY,
        CurrentWeather.Condition.FAIR_DAY -> R.drawable.ic_weather_cloud_n_sun
        // Scattered showers share the drizzle icons and, like drizzle, switch between the sun and
        // moon variants.
        CurrentWeather.Condition.SCATTERED_SHOWERS,
        CurrentWeather.Condition.FREEZING_DRIZZLE,
        CurrentWeather.Condition.DRIZZLE -> if (isDay) {
            R.drawable.ic_weather_dizzle_n_sun
        } else {
            R.drawable.ic_weather_dizzle_n_moon
        }
        CurrentWeather.Condition.MIXED_RAIN_AND_HAIL,
        CurrentWeather.Condition.MIXED_RAIN_AND_SNOW,
        CurrentWeather.Condition.MIXED_RAIN_AND_SLEET,
        CurrentWeather.Condition.HAIL,
        CurrentWeather.Condition.SLEET -> R.drawable.ic_weather_hail
        CurrentWeather.Condition.TORNADO,
        CurrentWeather.Condition.HURRICANE -> R.drawable.ic_weather_hurricance
        CurrentWeather.Condition.THUNDERSHOWERS,
        CurrentWeather.Condition.THUNDERSTORMS,
        CurrentWeather.Condition.SEVERE_THUNDERSTORMS -> R.drawable.ic_weather_lightning
        CurrentWeather.Condition.SCATTERED_THUNDERSTORMS_1,
        CurrentWeather.Condition.SCATTERED_THUNDERSTORMS_2,
        CurrentWeather.Condition.ISOLATED_THUNDERSTORMS,
        CurrentWeather.Condition.ISOLATED_THUNDERSHOWERS -> if (isDay) {
            R.drawable.ic_weather_lightning_n_sun
        } else {
            R.drawable.ic_weather_lightning_n_moon
        }
        CurrentWeather.Condition.CLEAR_NIGHT -> R.drawable.ic_weather_moon
        // Tropical storm and freezing rain share the plain rain icon rather than a storm or ice
        // icon.
        CurrentWeather.Condition.FREEZING_RAIN,
        CurrentWeather.Condition.TROPICAL_STORM,
        CurrentWeather.Condition.SHOWERS_1,
        CurrentWeather.Condition.SHOWERS_2,
        CurrentWeather.Condition.RAIN -> R.drawable.ic_weather_rain
        // COLD is grouped with the snow conditions and shares their icon.
        CurrentWeather.Condition.MIXED_SHOW_AND_SLEET,
        CurrentWeather.Condition.SNOW_FLURRIES,
        CurrentWeather.Condition.LIGHT_SNOW_SHOWERS,
        CurrentWeather.Condition.BLOWING_SNOW,
        CurrentWeather.Condition.SNOW,
        CurrentWeather.Condition.COLD,
        CurrentWeather.Condition.SNOW_SHOWERS,
        CurrentWeather.Condition.HEAVY_SNOW_1,
        CurrentWeather.Condition.HEAVY_SNOW_2,
        CurrentWeather.Condition.SCATTERED_SNOW_SHOWERS -> R.drawable.ic_weather_snow
        CurrentWeather.Condition.SUNNY,
        CurrentWeather.Condition.HOT -> R.drawable.ic_weather_sun
        CurrentWeather.Condition.DUST,
        CurrentWeather.Condition.FOGGY,
        CurrentWeather.Condition.HAZE,
        CurrentWeather.Condition.SMOKY -> R.drawable.ic_weather_fog
        CurrentWeather.Condition.BLUSTERY,
        CurrentWeather.Condition.WINDY -> R.drawable.ic_weather_wind
        // CLEAR at night returns the same moon icon as CLEAR_NIGHT, and by day the same sun icon
        // as SUNNY.
        CurrentWeather.Condition.CLEAR -> if (isDay) {
            R.drawable.ic_weather_sun
        } else {
            R.drawable.ic_weather_moon
        }
        else -> R.drawable.ic_weather_unknown
    }
}
