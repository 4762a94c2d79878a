/*
 * One process-wide FontCache, reached through getInstance, maps font names to loaded Typefaces;
 * applyTypeface looks a name up and sets it on a TextView.
 */
package app.util

import android.content.Context
import android.graphics.Typeface
import android.widget.TextView

/**
 * Loads each font from assets/fonts/<name>.ttf once and keeps it for the process.
 */
class FontCache private constructor() {
    private val typefaces = HashMap<String, Typeface>()

    /**
     * Synchronized so two threads asking for an unloaded name don't race on the HashMap.
     */
    @Synchronized
    fun getTypeface(context: Context, name: String): Typeface {
        return typefaces[name]
            ?: Typeface.createFromAsset(context.applicationContext.assets, "fonts/$name.ttf")
                .also { typefaces[name] = it }
    }

    fun applyTypeface(context: Context, name: String, textView: TextView) {
        textView.typeface = getTypeface(context, name)
    }

    companion object {
        private val instance = FontCache()

        fun getInstance(): FontCache = instance
    }
}
