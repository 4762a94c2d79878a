/*
 * Maps Place objects, with their last current weather, to and from rows of the place table and
 * declares that table's schema. AppDatabase runs createSql when creating the database, projects
 * every place query on `columns`, and uses the two converters for all writes and reads. fromCursor
 * reads by position, so `columns` and its indexes must change together.
 */
package app.place

import android.content.ContentValues
import android.database.Cursor
import android.provider.BaseColumns
import weather.CurrentWeather

internal object PlaceContract : BaseColumns {

    const val _ID = BaseColumns._ID
    const val COL_PLACE_ID = "_placeId"
    const val COL_NAME = "_name"
    const val COL_LABEL = "_label"
    const val COL_LATITUDE = "_lat"
    const val COL_LONGITUDE = "_lng"
    const val COL_TIMEZONE = "_timezone"
    const val COL_REMOVED = "_removed"
    const val COL_WEATHER_TEMP = "_last_temp"
    const val COL_WEATHER_TEMP_FEEL_LIKE = "_last_temp_feel_like"
    const val COL_WEATHER_CONDITION = "_last_condition"
    const val COL_SUNRISE_HOUR = "_last_sunrise_hour"
    const val COL_SUNRISE_MINUTE = "_last_sunrise_minute"
    const val COL_SUNSET_HOUR = "_last_sunset_hour"
    const val COL_SUNSET_MINUTE = "_last_sunset_minute"
    const val COL_WEATHER_SUMMARY = "_last_text"
    const val COL_WEATHER_TIME = "_last_time"
    const val COL_SYNC_TIME = "_sync_time"
    const val COL_RANK = "_order"

    /**
     * This order is the order fromCursor reads: 0 is _ID, 7 the temperature, 17 the rank.
     * COL_REMOVED is left out, so Place objects never carry the removed flag.
     */
    val columns = arrayOf(_ID, COL_PLACE_ID, COL_NAME, COL_LABEL, COL_LATITUDE, COL_LONGITUDE, COL_TIMEZONE,
            COL_WEATHER_TEMP, COL_WEATHER_TEMP_FEEL_LIKE, COL_WEATHER_CONDITION,
            COL_SUNRISE_HOUR, COL_SUNRISE_MINUTE, COL_SUNSET_HOUR, COL_SUNSET_MINUTE,
            COL_WEATHER_SUMMARY, COL_WEATHER_TIME, COL_SYNC_TIME, COL_RANK)

    /**
     * COL_REMOVED and COL_RANK default to 0, so a row inserted without them counts as not removed
     * with rank 0; the table's column order differs from `columns`, which queries handle because
     * they project by name.
     */
    val createSql = "CREATE TABLE IF NOT EXISTS " + AppDatabase.PLACE_TBL + " (" +
            _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COL_PLACE_ID + " TEXT, " +
            COL_NAME + " TEXT, " +
            COL_LABEL + " TEXT, " +
            COL_LATITUDE + " FLOAT, " +
            COL_LONGITUDE + " FLOAT, " +
            COL_TIMEZONE + " TEXT, " +
            COL_REMOVED + " INTEGER DEFAULT 0, " +
            COL_RANK + " INTEGER DEFAULT 0, " +
            COL_WEATHER_TEMP + " FLOAT, " +
            COL_WEATHER_TEMP_FEEL_LIKE + " FLOAT, " +
            COL_WEATHER_CONDITION + " INTEGER, " +
            COL_SUNRISE_HOUR + " INTEGER, " +
            COL_SUNRISE_MINUTE + " INTEGER, " +
            COL_SUNSET_HOUR + " INTEGER, " +
            COL_SUNSET_MINUTE + " INTEGER, " +
            COL_WEATHER_SUMMARY + " TEXT, " +
            COL_WEATHER_TIME + " INTEGER, " +
            COL_SYNC_TIME + " INTEGER" + ")"

    /**
     * Neither _ID nor COL_REMOVED is written, so an insert gets a new autoincrement id and removed
     * 0, and an update leaves both unchanged.
     */
    fun toContentValues(place: Place): ContentValues {
        val values = ContentValues()
        values.put(COL_NAME, place.name)
        values.put(COL_LABEL, place.label)
        values.put(COL_PLACE_ID, place.placeId)
        values.put(COL_LATITUDE, place.latitude)
        values.put(COL_LONGITUDE, place.longitude)
        values.put(COL_TIMEZONE, place.timeZoneId)
        values.put(COL_RANK, place.rank)

        // weather
        val weather = place.weather ?: CurrentWeather.createUnknown()
        // Values below come from place.weather, or from CurrentWeather.createUnknown() when
        // it is null.
        values.put(COL_WEATHER_TEMP, weather.temperature)
        values.put(COL_WEATHER_TEMP_FEEL_LIKE, weather.feelsLike)
        // The condition is kept as its ordinal, so reordering CurrentWeather.Condition changes
        // what saved rows mean; the !! throws if condition is null.
        values.put(COL_WEATHER_CONDITION, weather.condition!!.ordinal)
        values.put(COL_WEATHER_SUMMARY, weather.summary)
        values.put(COL_WEATHER_TIME, weather.time)

        // sunrise and sunset
        values.put(COL_SUNRISE_HOUR, weather.sunriseHour)
        values.put(COL_SUNRISE_MINUTE, weather.sunriseMinute)
        values.put(COL_SUNSET_HOUR, weather.sunsetHour)
        values.put(COL_SUNSET_MINUTE, weather.sunsetMinute)

        // updated at
        values.put(COL_SYNC_TIME, weather.updatedAt)
        return values
    }

    /**
     * Always attaches a new CurrentWeather built from the stored values, so place.weather is never
     * null after a read; the label comes back as stored and AppDatabase replaces it for the
     * current location.
     */
    fun fromCursor(cur: Cursor): Place {
        val place = Place()
        place.cityId = cur.getLong(0)
        place.placeId = cur.getString(1)
        place.name = cur.getString(2)
        place.label = cur.getString(3)
        place.latitude = cur.getFloat(4)
        place.longitude = cur.getFloat(5)
        place.timeZoneId = cur.getString(6)

        val weather = CurrentWeather()

        // weather
        weather.temperature = cur.getFloat(7)
        weather.feelsLike = cur.getFloat(8)
        weather.condition = CurrentWeather.Condition.fromOrdinal(cur.getInt(9))

        // sunrise and sunset
        weather.sunriseHour = cur.getInt(10)
        weather.sunriseMinute = cur.getInt(11)
        weather.sunsetHour = cur.getInt(12)
        weather.sunsetMinute = cur.getInt(13)

        weather.summary = cur.getString(14)
        weather.time = cur.getLong(15)

        // updated at
        weather.updatedAt = cur.getLong(16)

        place.weather = weather
        place.rank = cur.getInt(17)

        return place
    }
}
