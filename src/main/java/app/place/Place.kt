/*
 * Models a saved place, such as a city, the device's current location or a home time zone, and
 * works out its time zone and sun times. Each place holds its own coordinates, weather, forecasts
 * and cached time zone. The companion object fills the current location's coordinates from the
 * fused location client or the LocationManager's last fixes. It also builds a home place from a
 * stored preference and sorts lists with three linked comparators: rank falls back to time zone,
 * and time zone falls back to name.
 */
package app.place

import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.text.TextUtils
import app.util.PrefsUtils
import app.util.SunCalculator
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task
import weather.CurrentWeather
import weather.ForecastEntry
import java.text.Collator
import java.util.Calendar
import java.util.Collections
import java.util.Comparator
import java.util.Date
import java.util.TimeZone

class Place {
    var rank: Int = 0
    var placeId: String? = null
    var name: String? = null
    var label: String? = null
    var tags: MutableList<String>? = null
    var country: String? = null
    var latitude: Float = 0f
    var longitude: Float = 0f
    var address: String? = null
    var searchName: String? = null
    /**
     * Delegates to name through a property reference, so reading or writing city reads or writes
     * name.
     */
    var city: String? by this::name
    var cityId: Long = 0
    var timeZoneId: String? = null
    var weather: CurrentWeather? = null
    var cachedTimeZone: TimeZone? = null
    var forecasts: MutableList<ForecastEntry>? = null
    var astroData: SunCalculator.SunTimes = SunCalculator.SunTimes.EMPTY

    /**
     * Assigns each field to the new instance, so the tags and forecasts lists, weather and cached
     * time zone are the same objects in the original and the copy.
     */
    fun copy(): Place {
        val tmp = Place()
        tmp.cityId = cityId
        tmp.rank = rank
        tmp.placeId = placeId
        tmp.name = name
        tmp.label = label
        tmp.tags = tags
        tmp.country = country
        tmp.latitude = latitude
        tmp.longitude = longitude
        tmp.address = address
        tmp.timeZoneId = timeZoneId
        tmp.weather = weather
        tmp.astroData = astroData
        tmp.cachedTimeZone = cachedTimeZone
        tmp.forecasts = forecasts
        return tmp
    }

    /**
     * Builds a multi-line debug string of the identifying fields and, when asked and present, the
     * weather's own description.
     */
    fun describe(includeWeather: Boolean): String {
        val sb = StringBuilder()

        sb.append("PLACE:").append('{');
        sb.append("ID: ").append(cityId).append("\n");
        sb.append("PLACEID: ").append(placeId).append("\n");
        sb.append("LABEL: ").append(label).append("\n");
        sb.append("LAT: ").append(latitude).append("\n");
        sb.append("LONG: ").append(longitude).append("\n");
        sb.append("TIMEZONE: ").append(timeZoneId).append("\n");
        sb.append("}")

        val currentWeather: CurrentWeather? = weather;
        if (includeWeather && currentWeather != null) {
            // trimIndent drops the raw string's leading and trailing blank lines and its
            // indentation, so the weather text follows the closing brace directly, with no newline
            // between them.
            sb.append("""
                ${currentWeather.describe()}
                """.trimIndent())
        }

        return sb.toString()
    }

    fun setCoordinates(lat: Float, lon: Float) {
        latitude = lat
        longitude = lon
    }

    /**
     * Two current-location places always match. Otherwise places match on an equal cityId above
     * zero, or failing that on equal hash codes.
     */
    private fun equals(obj: Place): Boolean {
        if (isCurrentLocation && obj.isCurrentLocation) {
            return true
        }
        var result = cityId > 0 && cityId == obj.cityId
        if (!result) {
            result = (hashCode() == obj.hashCode())
        }
        return result
    }

    fun calculateAstro(): SunCalculator.SunTimes? {
        var result: SunCalculator.SunTimes? = null

        // Skips a current location that still has no coordinates (both zero). Any other place goes
        // ahead even at 0,0.
        if (!this.isCurrentLocation || (this.latitude != 0f || this.longitude != 0f)) {
            // A blank time zone id returns null and leaves astroData unchanged, even for the
            // current location, whose zone comes from the device.
            if (!this.timeZoneId.isNullOrBlank()) {
                val calendar = Calendar.getInstance()
                calendar.timeZone = resolveTimeZone()

                val calculator = SunCalculator()
                // rawOffset is in milliseconds, so dividing by 1000 and then 3600 gives hours. For
                // example, 19800000 ms gives 5.5.
                result = calculator.calculateFor(calendar, this.latitude.toDouble(),
                        this.longitude.toDouble(), (calendar.timeZone.rawOffset / 1000.0 / 3600))

                this.astroData = result
            }
        }

        return result
    }

    /**
     * The current location always follows the device's default zone. Other places look up
     * timeZoneId once and reuse the cached result. Java's TimeZone.getTimeZone returns GMT for an
     * id it does not recognise.
     */
    fun resolveTimeZone(): TimeZone {
        return if (isCurrentLocation) {
            TimeZone.getDefault()
        } else {
            cachedTimeZone ?: TimeZone.getTimeZone(this.timeZoneId).also { cachedTimeZone = it }
        }
    }

    /**
     * placeId "-1" marks the home place built by loadHomePlace, and "0" marks the current
     * location.
     */
    fun isHome(): Boolean {
        return "-1" == placeId
    }

    val isCurrentLocation: Boolean
        get() = "0" == placeId

    fun hasNoCoordinates(): Boolean {
        return latitude == 0f && longitude == 0f
    }

    override fun equals(obj: Any?): Boolean {
        if (obj is Place) {
            return equals(obj = obj)
        }
        return super.equals(obj)
    }

    override fun hashCode(): Int {
        // Sums the coordinates, scales by 5000, adds cityId and truncates. For example, lat 10.5,
        // lon 20.25 and cityId 7 give 30.75 * 5000 + 7 = 153757.
        return ((latitude + longitude) * 5000 + cityId).toInt()
    }

    override fun toString(): String {
        return describe(false)
    }


    companion object {
        /**
         * The cast means context must be an Activity, or a ClassCastException is thrown. Only a
         * successful task reaches the listener.
         */
        fun fetchLastLocation(context: Context, place: Place, callback: () -> Any) {
            val fusedLocationClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context as Activity)
            val task: Task<Location> = fusedLocationClient.lastLocation

            val listener = LastLocationListener(context, place, callback)

            task.addOnSuccessListener { location ->
                listener.onLocation(location)
            }
        }

        /**
         * Returns null when the preference is missing or empty. It also returns null when the
         * stored zone's raw offset equals the device's. For example, a stored zone of UTC+1 on a
         * UTC+1 device gives no home place.
         */
        fun loadHomePlace(context: Context): Place? {
            val timeZone: TimeZone
            var homePlace: Place? = null
            val homeZoneId: String? = PrefsUtils.getString2(context, "PREF_HOME_TIMEZONE", "")
            if (homeZoneId == null || homeZoneId.isEmpty()) {
                return null
            }

            timeZone = TimeZone.getTimeZone(homeZoneId)
            val localTimeZone = Calendar.getInstance().timeZone
            // Compares raw offsets only, so daylight saving is ignored.
            if (timeZone.rawOffset != localTimeZone.rawOffset) {
                homePlace = Place()
                homePlace.placeId = "-1"
                homePlace.timeZoneId = homeZoneId
                // Home has no coordinates, so its sun times cannot be placed geographically.
                homePlace.latitude = 0f
                homePlace.longitude = 0f
                homePlace.label = "Home"
            }

            return homePlace
        }

        /**
         * Writes a found location into the given place, passes the place to
         * AppDatabase.updatePlace and then calls the callback.
         */
        private class LastLocationListener(private val context: Context, private val place: Place, private val callback: () -> Any) {
            fun onLocation(loc: Location?) {
                val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

                var lastLocation: Location? = loc
                // When the fused result is null, tries the GPS, then network, then passive
                // provider's last known fix.
                if (lastLocation == null) {
                    lastLocation = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                }
                if (lastLocation == null) {
                    lastLocation = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                }
                if (lastLocation == null) {
                    lastLocation = manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
                }

                // With no fix from any source, the place is unchanged and the callback is never
                // called.
                if (lastLocation != null) {
                    place.latitude = lastLocation.latitude.toFloat()
                    place.longitude = lastLocation.longitude.toFloat()

                    AppDatabase.getInstance(context).updatePlace(place);

                    callback()
                }
            }
        }

        /**
         * Comparator for city to compare based on ranks.
         */
        private val RANK_ORDER = object : Comparator<Place> {
            // Places without a time zone (other than the current location) sort first, equal among
            // themselves. The current location comes next, ahead of all other places.
            override fun compare(city1: Place, city2: Place): Int {
                if (!city1.isCurrentLocation
                        && TextUtils.isEmpty(city1.timeZoneId)) {
                    return if (!city2.isCurrentLocation && TextUtils.isEmpty(city2.timeZoneId)) 0 else -1
                }
                if (!city2.isCurrentLocation
                        && TextUtils.isEmpty(city2.timeZoneId)) {
                    return 1
                }

                return if (!city1.isCurrentLocation && !city2.isCurrentLocation) {
                    // Among ordinary places, a lower rank sorts first. Equal ranks fall through to
                    // time zone order and then name order.
                    if (city1.rank != city2.rank) {
                        (city1.rank) - (city2.rank)
                    } else {
                        TIME_ZONE_ORDER.compare(city1, city2)
                    }
                } else if (!city1.isCurrentLocation) {
                    1
                } else {
                    -1
                }
            }
        }

        /**
         * Comparator for city to compare based on time zones.
         */
        private val TIME_ZONE_ORDER: Comparator<Place> = object : Comparator<Place> {
                // Captured once when the comparator is created, so every comparison uses the
                // offsets in effect at that instant, including daylight saving then.
                private val date = Date()

                override fun compare(city1: Place, city2: Place): Int {
                    if (!city1.isCurrentLocation && TextUtils.isEmpty(city1.timeZoneId)) {
                        return if (!city2.isCurrentLocation && TextUtils.isEmpty(city2.timeZoneId)) 0 else -1
                    }
                    if (!city2.isCurrentLocation && TextUtils.isEmpty(city2.timeZoneId)) {
                        return 1
                    }

                    return if (!city1.isCurrentLocation && !city2.isCurrentLocation) {
                        if (city1.timeZoneId == null && city2.timeZoneId == null) {
                            NAME_ORDER.compare(city1, city2)
                        } else if (city1.timeZoneId == null) {
                            -1
                        } else if (city2.timeZoneId == null) {
                            1
                        } else {
                            // getOffset includes any daylight saving at that instant, in
                            // milliseconds. The difference sorts places from west to east.
                            val offset1 = TimeZone.getTimeZone(city1.timeZoneId).getOffset(this.date.time)
                            val offset2 = TimeZone.getTimeZone(city2.timeZoneId).getOffset(this.date.time)
                            // Places with the same current offset, such as two cities in one zone,
                            // are ordered by name.
                            if (offset1 == offset2) {
                                NAME_ORDER.compare(city1, city2)
                            } else {
                                offset1 - offset2
                            }
                        }
                    } else if (!city1.isCurrentLocation) {
                        1
                    } else {
                        -1
                    }
                }
            }

        /**
         * Comparator for city to compare based on names.
         */
        private val NAME_ORDER = object : Comparator<Place> {
            // A locale-aware Collator from the default locale, so names compare by language rules
            // rather than by raw character codes.
            private val collator = Collator.getInstance()

            override fun compare(city1: Place, city2: Place): Int {
                if (!city1.isCurrentLocation
                && TextUtils.isEmpty(city1.timeZoneId)) {
                    return if (!city2.isCurrentLocation && TextUtils.isEmpty(city2.timeZoneId)) 0 else -1
                }
                if (!city2.isCurrentLocation
                && TextUtils.isEmpty(city2.timeZoneId)) {
                    return 1
                }

                return if (!city1.isCurrentLocation && !city2.isCurrentLocation) {
                    // Uses label when name is empty, so places with only a label still sort
                    // alphabetically.
                    val name1 = if (TextUtils.isEmpty(city1.name)) city1.label else city1.name
                    val name2 = if (TextUtils.isEmpty(city2.name)) city2.label else city2.name

                    // Places without any name or label sort before named ones.
                    if (TextUtils.isEmpty(name1) && TextUtils.isEmpty(name2)) {
                        0
                    } else if (TextUtils.isEmpty(name1)) {
                        -1
                    } else if (TextUtils.isEmpty(name2)) {
                        1
                    } else {
                        collator.compare(name1, name2)
                    }
                } else if (!city1.isCurrentLocation) {
                    1
                } else {
                    -1
                }
            }
        }

        /**
         * Sort the cities based on their ranks.
         */
        fun sortByRank(cities: List<Place>) {
            // Collections.sort is a stable merge sort, so places the comparator calls equal keep
            // their relative order.
            Collections.sort(cities, RANK_ORDER)
        }

        /**
         * Sort the cities based on their names.
         */
        fun sortByName(cities: List<Place>) {
            Collections.sort(cities, NAME_ORDER)
        }

        /**
         * Sort the cities based on their offset from GMT.
         */
        fun sortByTimeZone(cities: List<Place>) {
            Collections.sort(cities, TIME_ZONE_ORDER)
        }
    }
}
