package app.util

import android.database.Cursor

object CursorUtil {
    /**
     * A null or already closed cursor is left as it is.
     */
    fun close(cursor: Cursor?) {
        if (cursor != null && !cursor.isClosed) {
            cursor.close()
        }
    }
}
