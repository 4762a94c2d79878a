package app.place

import android.content.Context
import android.util.Pair
import app.util.Callback
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * The built-in places from assets/places.json: a set of cities and a set of time zones (one entry
 * per common UTC offset). Both sets are parsed on first use and then kept in memory, so every
 * caller gets the same Place objects.
 */
object PlaceLoader {
    private const val ASSET_NAME = "places.json"
    private const val PLACE_ID_PREFIX = "ASSET/"

    private var cities: List<Place>? = null
    private var timeZones: List<Place>? = null

    /**
     * Delivers the cities (first) and the time zones (second) to the callback on the calling
     * thread, then calls onDone.
     */
    fun load(context: Context, callback: Callback<Pair<List<Place>, List<Place>>>) {
        callback.onPlacesLoaded(loadSets(context))
        callback.onDone()
    }

    /**
     * Same as load; called at start to have the sets parsed before they are needed.
     */
    fun loadPlaces(context: Context, callback: Callback<Pair<List<Place>, List<Place>>>) {
        load(context, callback)
    }

    /**
     * Adds the built-in time-zone places to the list.
     */
    fun loadPlaces(context: Context, places: ArrayList<Place>) {
        places.addAll(loadSets(context).second)
    }

    fun loadCities(context: Context): List<Place> = loadSets(context).first

    @Synchronized
    private fun loadSets(context: Context): Pair<List<Place>, List<Place>> {
        if (cities == null || timeZones == null) {
            val json = context.applicationContext.assets.open(ASSET_NAME).bufferedReader(Charsets.UTF_8).use { it.readText() }
            val root = JSONObject(json)
            cities = parseCities(root.getJSONArray("cities"))
            timeZones = parseTimeZones(root.getJSONArray("timezones"))
            // A place already stored (and not removed) carries its row's id, so search doesn't offer it again.
            val stored = AppDatabase.getInstance(context).queryPlaces().associateBy { it.placeId }
            for (place in cities!! + timeZones!!) stored[place.placeId]?.let { place.cityId = it.cityId }
        }
        return Pair(cities!!, timeZones!!)
    }

    /**
     * Entry: {"id", "name", "cc" (ISO country code), "lat", "lng", "tz", "tags"}. The label is the
     * country's flag and the name, and the country is the code's display name.
     */
    private fun parseCities(array: JSONArray): List<Place> {
        val list = ArrayList<Place>(array.length())
        for (i in 0 until array.length()) {
            val entry = array.getJSONObject(i)
            val place = Place()
            val name = entry.getString("name")
            val countryCode = entry.getString("cc")
            place.placeId = PLACE_ID_PREFIX + entry.getInt("id")
            place.name = name
            place.searchName = name.lowercase(Locale.getDefault())
            place.label = flagOf(countryCode) + " " + name
            place.country = Locale("", countryCode).displayCountry
            place.latitude = entry.getDouble("lat").toFloat()
            place.longitude = entry.getDouble("lng").toFloat()
            place.timeZoneId = entry.getString("tz")
            place.tags = parseTags(entry.optJSONArray("tags"))
            list.add(place)
        }
        return list
    }

    /**
     * Entry: {"id", "label" ("GMT+09:00"), "address" (the zone's main cities), "tz"}. The label is
     * also the name, the address also the country line, and each city of the address is a tag.
     * These places have no coordinates.
     */
    private fun parseTimeZones(array: JSONArray): List<Place> {
        val list = ArrayList<Place>(array.length())
        for (i in 0 until array.length()) {
            val entry = array.getJSONObject(i)
            val place = Place()
            val label = entry.getString("label")
            val address = entry.getString("address")
            place.placeId = PLACE_ID_PREFIX + entry.getInt("id")
            place.name = label
            place.searchName = label.lowercase(Locale.getDefault())
            place.label = label
            place.address = address
            place.country = address
            place.timeZoneId = entry.getString("tz")
            place.tags = address.split(", ").toMutableList()
            list.add(place)
        }
        return list
    }

    private fun parseTags(array: JSONArray?): MutableList<String> {
        val tags = ArrayList<String>()
        if (array != null) {
            for (i in 0 until array.length()) tags.add(array.getString(i))
        }
        return tags
    }

    /**
     * The flag emoji of a two-letter country code: each letter becomes its regional indicator
     * symbol, so "JP" gives U+1F1EF U+1F1F5.
     */
    private fun flagOf(countryCode: String): String {
        val sb = StringBuilder()
        for (c in countryCode.uppercase(Locale.US)) {
            sb.appendCodePoint(0x1F1E6 + (c - 'A'))
        }
        return sb.toString()
    }
}
