/*
 * Stores places, their hourly forecasts and widget records in one SQLite database that getInstance
 * opens once per process. DatabaseHelper creates the three tables from the contract objects and
 * seeds the place table, and every read turns cursor rows into objects through PlaceContract,
 * HourlyContract or AppWidget. Place reads attach forecasts from the hourly table, matched by the
 * place's placeId text, while place writes target the row id kept in cityId. Removal only sets a
 * flag, and every write to the place table calls WidgetUpdaterReceiver.update(context) afterwards.
 */
package app.place

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.text.format.DateUtils
import app.util.CursorUtil
import app.widget.AppWidget
import com.selvetor.atlas.R
import com.selvetor.atlas.widget.WidgetUpdaterReceiver
import weather.ForecastEntry

class AppDatabase(private val context: Context) {

    /**
     * Opened writable in init, so constructing AppDatabase may create or upgrade the file on the
     * calling thread.
     */
    private val database: SQLiteDatabase

    private class DatabaseHelper(context: Context) :
        SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
        /**
         * Runs only when the database has no tables yet; the current-location row is inserted
         * first so it gets _ID 1, which currentPlace looks up.
         */
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(HourlyContract.createSql)
            db.execSQL(PlaceContract.createSql)
            db.execSQL(AppWidgetContract.createSql)

            // insert current location
            val currentLocation = Place()
            currentLocation.placeId = "0"
            db.insert(PLACE_TBL, null, PlaceContract.toContentValues(currentLocation))

            //insert sample place
            val samplePlace = Place()
            samplePlace.placeId = "ASSET/20837"
            samplePlace.name = "Tokyo"
            samplePlace.label = "\uD83C\uDDEF\uD83C\uDDF5 Tokyo"
            samplePlace.latitude = 35.6895f
            samplePlace.longitude = 139.69171f
            samplePlace.timeZoneId = "Asia/Tokyo"
            db.insert(PLACE_TBL, null, PlaceContract.toContentValues(samplePlace))

            // No label is set on this row, unlike the Tokyo row.
            val samplePlace2 = Place()
            samplePlace2.placeId = "ASSET/13582"
            samplePlace2.name = "Mountain View"
            samplePlace2.latitude = 37.38605f
            samplePlace2.longitude = -122.08385f
            samplePlace2.timeZoneId = "America/Los_Angeles"
            db.insert(PLACE_TBL, null, PlaceContract.toContentValues(samplePlace2))
        }

        /**
         * Only an upgrade from version 1 changes the schema, adding COL_RANK with default 0 so
         * existing rows read rank 0; any other old version is left as it is.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            when (oldVersion) {
                1 -> {
                    db.execSQL("ALTER TABLE $PLACE_TBL ADD ${PlaceContract.COL_RANK} INTEGER DEFAULT 0")
                }
                else -> {
                }
            }
        }

        companion object {
            private const val DATABASE_VERSION = 2
            private const val DATABASE_NAME = "atlas.db"
        }
    }

    init {
        database = DatabaseHelper(context).writableDatabase
    }

    /**
     * Reads the row with _ID 1 seeded by onCreate, and the !! throws if that row is gone; it is
     * not filtered on the removed flag and carries no forecasts.
     */
    val currentPlace: Place
        get() = getPlaceById(1)!!

    val places: MutableList<Place>
        get() {
            val places = queryPlaces()

            // for the case there are inconsistency in database
            var i = places.size - 1
            while (i >= 0) {
                val place = places[i]
                if (!place.isCurrentLocation && place.timeZoneId.isNullOrBlank()) {
                    places.removeAt(i)
                }
                i--
            }
            return places
        }

    /**
     * Returns places whose removed flag is 0, each with astronomy computed, the current location
     * relabelled from resources and forecasts from getHourlyForPlace, so it runs one hourly query
     * per place; no orderBy is passed.
     */
    fun queryPlaces(): MutableList<Place> {
        val places = ArrayList<Place>()
        var cur: Cursor? = database.query(
            PLACE_TBL, PlaceContract.columns,
            PlaceContract.COL_REMOVED + "=0", null, null, null, null
        )
        try {
            if (cur != null && cur.moveToFirst()) {
                do {
                    val place = PlaceContract.fromCursor(cur)

                    // calculate astronomy related info
                    place.calculateAstro()

                    // replace label
                    if (place.isCurrentLocation) {
                        place.label = context.getString(R.string.my_location)
                    }

                    // add forecasts
                    place.forecasts = getHourlyForPlace(place)

                    places.add(place)
                } while (cur.moveToNext())
            }
        } finally {
            // Closing in finally releases the cursor even if fromCursor or calculateAstro throws.
            CursorUtil.close(cur)
        }

        return places
    }

    /**
     * Matches forecast rows by placeId text, not by row id, so places sharing a placeId share
     * forecasts.
     */
    fun getHourlyForPlace(place: Place): MutableList<ForecastEntry> {
        val list = ArrayList<ForecastEntry>()
        val cur = database.query(
            HOURLY_TBL, HourlyContract.columns, HourlyContract.COL_PLACE_ID + "=?", arrayOf(place.placeId), null, null,
            null
        )

        if (cur != null && cur.moveToFirst()) {
            do {
                val forecast = HourlyContract.fromCursor(cur)

                // make sure data is not older than 1 day
                val diff = System.currentTimeMillis() - forecast.timestamp
                if (diff < DateUtils.DAY_IN_MILLIS) {
                    list.add(forecast)
                }

            } while (cur.moveToNext())
        }
        CursorUtil.close(cur)

        return list
    }

    fun getPlaceByPlaceId(placeId: String): Place? {
        return queryPlace(PlaceContract.COL_PLACE_ID + "=?", arrayOf(placeId))
    }

    fun getPlaceById(id: Long): Place? {
        return queryPlace(PlaceContract._ID + "=?", arrayOf(id.toString()))
    }

    /**
     * Sorts by _ID descending and reads only the first row, so when several rows match, e.g. a
     * placeId inserted twice, the newest wins; null when none match. The removed flag is checked
     * only if the selection does, and no forecasts or astronomy are added.
     */
    private fun queryPlace(selection: String?, selectionArgs: Array<String>?): Place? {
        var place: Place? = null
        var cur: Cursor? = database.query(
            PLACE_TBL, PlaceContract.columns,
            selection, selectionArgs, null, null, PlaceContract._ID + " DESC"
        )
        try {
            if (cur != null && cur.moveToFirst()) {
                place = PlaceContract.fromCursor(cur)

                // replace label
                if (place.isCurrentLocation) {
                    place.label = context.getString(R.string.my_location)
                }
            }
        } finally {
            CursorUtil.close(cur)
        }

        return place
    }

    /**
     * Returns the first row stored for widgetId, or null; deleteWidget removes every row with that
     * id.
     */
    fun getWidget(widgetId: Int): AppWidget? {
        var widget: AppWidget? = null
        var cur: Cursor? = database.query(
            WIDGET_TBL, AppWidgetContract.columns,
            AppWidgetContract.COL_WIDGET_ID + "=?", arrayOf(widgetId.toString()), null, null, null
        )

        try {
            if (cur != null && cur.moveToFirst()) {
                widget = AppWidget.fromCursor(cur)
            }
        } finally {
            CursorUtil.close(cur)
        }

        return widget
    }

    fun insertWidget(widget: AppWidget) {
        database.insert(WIDGET_TBL, null, widget.toContentValues())
    }

    fun deleteWidget(widgetId: Int) {
        database.delete(WIDGET_TBL, AppWidgetContract.COL_WIDGET_ID + "=?", arrayOf(widgetId.toString()))
    }

    /**
     * Finds a flagged row by placeId so it can go to restorePlace, which updates by its cityId.
     */
    fun getRemovedPlace(placeId: String): Place? {
        return queryPlace(PlaceContract.COL_PLACE_ID + "=? AND " + PlaceContract.COL_REMOVED + "=1", arrayOf(placeId))
    }

    /**
     * Clears the removed flag on the row whose _ID equals place.cityId; removePlace never deletes
     * hourly rows, so the forecasts come back with the place.
     */
    fun restorePlace(place: Place) {
        val values = ContentValues()
        values.put(PlaceContract.COL_REMOVED, 0)
        database.update(PLACE_TBL, values, PlaceContract._ID + " =?", arrayOf(place.cityId.toString()))
        WidgetUpdaterReceiver.update(context)
    }

    /**
     * Only sets the removed flag on the row whose _ID is place.cityId, so queryPlaces skips it
     * while the row and its hourly data stay stored.
     */
    fun removePlace(place: Place) {
        val values = ContentValues()
        values.put(PlaceContract.COL_REMOVED, 1)
        database.update(PLACE_TBL, values, PlaceContract._ID + " =?", arrayOf(place.cityId.toString()))
        WidgetUpdaterReceiver.update(context)
    }

    /**
     * Returns the new row id, or -1 if SQLite rejects the insert; the finally block notifies
     * widgets whether or not the insert throws.
     */
    fun insertPlace(place: Place): Long {
        try {
            return database.insert(PLACE_TBL, null, PlaceContract.toContentValues(place))
        } finally {
            WidgetUpdaterReceiver.update(context)
        }
    }

    /**
     * All rows are committed together only once setTransactionSuccessful runs; if the loop throws,
     * endTransaction rolls them back. It appends without deleting, so a replacement needs
     * deleteHourlyForPlace first, as updatePlace does.
     */
    fun insertHourlyForecasts(place: Place, forecasts: List<ForecastEntry>) {
        try {
            database.beginTransaction()

            for (forecast in forecasts) {
                database.insert(HOURLY_TBL, null, HourlyContract.toContentValues(place, forecast))
            }

            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Rewrites every column from PlaceContract.toContentValues on the row whose _ID is
     * place.cityId; the removed flag is not among them and keeps its value.
     */
    fun updatePlace(place: Place) {
        database.update(
            PLACE_TBL, PlaceContract.toContentValues(place), PlaceContract._ID + " =?",
            arrayOf(place.cityId.toString())
        )

        // save forecasts
        val forecasts = place.forecasts
        // A null or empty forecast list keeps the stored forecasts; otherwise they are replaced by
        // a delete then an insert.
        if (forecasts != null && forecasts.size > 0) {
            deleteHourlyForPlace(place)
            insertHourlyForecasts(place, forecasts)
        }

        WidgetUpdaterReceiver.update(context)
    }

    /**
     * Deletes by placeId text, so every place sharing that placeId loses its forecasts.
     */
    fun deleteHourlyForPlace(place: Place) {
        database.delete(HOURLY_TBL, HourlyContract.COL_PLACE_ID + "=?", arrayOf(place.placeId))
    }

    companion object {
        const val PLACE_TBL = "placeTbl"
        const val HOURLY_TBL = "daylyTbl"
        const val WIDGET_TBL = "appWidgetTbl"

        /**
         * Holds only an application context, since getInstance passes c.applicationContext.
         */
        @SuppressLint("StaticFieldLeak")
        private var instance: AppDatabase? = null

        /**
         * Synchronized so concurrent first calls create only one instance and one open connection.
         */
        @Synchronized
        fun getInstance(c: Context): AppDatabase {
            return instance ?: AppDatabase(c.applicationContext).also { instance = it }
        }
    }

}
