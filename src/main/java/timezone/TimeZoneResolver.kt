package timezone

import android.content.Context
import app.place.AppDatabase
import app.place.Place
import app.place.PlaceLoader
import app.util.GeoUtils
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Gives a saved place without a time zone one, from its coordinates.
 */
object TimeZoneResolver {
    /**
     * Built-in cities further away than this are not trusted for the zone.
     */
    private const val MAX_DISTANCE_KM = 1500.0

    /**
     * Takes the zone of the nearest built-in city, or when none is within MAX_DISTANCE_KM a fixed
     * zone from the longitude (15 degrees an hour), then stores the place. A place that already has
     * a zone is left as it is. Runs on the caller's dispatcher: the built-in list is cached after
     * its first load.
     */
    suspend fun resolve(context: Context, place: Place) {
        if (!place.timeZoneId.isNullOrBlank()) return

        var nearest: Place? = null
        var nearestDistance = Double.MAX_VALUE
        for (city in PlaceLoader.loadCities(context)) {
            val distance = GeoUtils.distanceKm(place.latitude.toDouble(), place.longitude.toDouble(),
                    city.latitude.toDouble(), city.longitude.toDouble())
            if (distance < nearestDistance) {
                nearestDistance = distance
                nearest = city
            }
        }

        place.timeZoneId = if (nearest != null && nearestDistance <= MAX_DISTANCE_KM) {
            nearest.timeZoneId
        } else {
            zoneFromLongitude(place.longitude)
        }
        place.cachedTimeZone = null
        place.calculateAstro()

        AppDatabase.getInstance(context).updatePlace(place)
    }

    /**
     * The Etc zone of the longitude's hour band. Etc names are sign-inverted: 135°E is "Etc/GMT-9",
     * nine hours ahead of UTC.
     */
    private fun zoneFromLongitude(longitude: Float): String {
        val hours = (longitude / 15f).roundToInt().coerceIn(-12, 12)
        return when {
            hours == 0 -> "Etc/GMT"
            hours > 0 -> String.format(Locale.US, "Etc/GMT-%d", hours)
            else -> String.format(Locale.US, "Etc/GMT+%d", -hours)
        }
    }
}
