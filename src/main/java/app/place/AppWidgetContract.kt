/*
 * Names the columns of the widget table and builds the CREATE TABLE statement that
 * DatabaseHelper.onCreate runs. Columns after the widget id and type are generic text and integer
 * slots, and `columns` is the projection getWidget hands to AppWidget.fromCursor.
 */
package app.place

import android.provider.BaseColumns

internal class AppWidgetContract : BaseColumns {
    companion object {

        const val _ID = BaseColumns._ID
        const val COL_WIDGET_ID = "_widgetId"
        const val COL_TYPE = "_type"
        const val COL_CITY_ID = "_data_str_1"
        const val COL_ADDITIONAL_DATA = "_data_str_2"
        const val COL_THEME = "_data_int_1"
        const val COL_DATA_INT_2 = "_data_int_2"

        val columns = arrayOf(_ID, COL_WIDGET_ID, COL_TYPE, COL_CITY_ID, COL_ADDITIONAL_DATA, COL_THEME, COL_DATA_INT_2)

        val createSql = "CREATE TABLE IF NOT EXISTS " + AppDatabase.WIDGET_TBL + " (" +
                _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COL_WIDGET_ID + " INTEGER, " +
                COL_TYPE + " INTEGER, " +
                COL_CITY_ID + " TEXT, " +
                COL_ADDITIONAL_DATA + " TEXT, " +
                COL_THEME + " INTEGER, " +
                COL_DATA_INT_2 + " INTEGER" + ")"
    }
}
