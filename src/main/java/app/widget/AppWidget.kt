package app.widget

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.widget.RemoteViews
import app.place.AppWidgetContract

/**
 * A stored home-screen widget. The cursor selects AppWidgetContract.columns, so index 1 is the
 * widget id.
 */
abstract class AppWidget {
    var id: Int = 0

    /**
     * The widget id keeps each widget's PendingIntent distinct.
     */
    val requestCode: Int
        get() = id

    constructor()

    constructor(cursor: Cursor) {
        id = cursor.getInt(1)
    }

    abstract fun buildRemoteViews(context: Context, options: Bundle?): RemoteViews

    open fun toContentValues() = ContentValues().apply {
        put(AppWidgetContract.COL_WIDGET_ID, id)
    }

    companion object {
        /**
         * Every stored widget is a city widget.
         */
        fun fromCursor(cursor: Cursor): AppWidget = CityWidget(cursor)
    }
}
