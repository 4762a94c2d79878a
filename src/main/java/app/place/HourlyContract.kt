/*
 * Converts ForecastEntry objects to and from rows of the hourly table, where each row belongs to a
 * place through its placeId text. AppDatabase writes with toContentValues and reads through a
 * query projected on `columns`, which fromCursor relies on by position.
 */
package app.place

import android.content.ContentValues
import android.database.Cursor
import android.provider.BaseColumns
import weather.CurrentWeather
import weather.ForecastEntry

internal object HourlyContract : BaseColumns {

    const val _ID = BaseColumns._ID
    const val COL_PLACE_ID = "_placeId"
    const val COL_TIME = "_time"
    const val COL_LOW = "_low_temp"
    const val COL_HIGH = "_high_temp"
    const val COL_CONDITION = "_condition"
    const val COL_SUMMARY = "_last_text"

    val columns = arrayOf(COL_PLACE_ID, COL_TIME, COL_LOW, COL_HIGH, COL_CONDITION, COL_SUMMARY)

    val createSql = "CREATE TABLE IF NOT EXISTS " + AppDatabase.HOURLY_TBL + " (" +
            _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COL_PLACE_ID + " TEXT, " +
            COL_TIME + " INTEGER, " +
            COL_LOW + " FLOAT, " +
            COL_HIGH + " FLOAT, " +
            COL_CONDITION + " INTEGER, " +
            COL_SUMMARY + " TEXT" + ")"

    /**
     * windSpeed goes into COL_LOW and temperature into COL_HIGH, and fromCursor reads them back
     * the same way; condition is stored as its enum ordinal, and the !! throws on a null
     * condition.
     */
    fun toContentValues(place: Place, hourly: ForecastEntry): ContentValues {
        val values = ContentValues()
        values.put(COL_PLACE_ID, place.placeId)
        values.put(COL_TIME, hourly.timestamp)
        values.put(COL_LOW, hourly.windSpeed)
        values.put(COL_HIGH, hourly.temperature)
        values.put(COL_CONDITION, hourly.condition!!.ordinal)
        values.put(COL_SUMMARY, hourly.summary)
        return values
    }

    /**
     * Indexes follow `columns`, so index 0, the place id, is not read back.
     */
    fun fromCursor(cur: Cursor): ForecastEntry {
        val hourly = ForecastEntry()
        hourly.timestamp = cur.getLong(1)
        hourly.windSpeed = cur.getFloat(2)
        hourly.temperature = cur.getFloat(3)
        hourly.condition = CurrentWeather.Condition.fromOrdinal(cur.getInt(4))
        hourly.summary = cur.getString(5)
        return hourly
    }

}
