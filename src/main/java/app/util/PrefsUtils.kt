/*
 * Helpers over the default SharedPreferences; each call fetches the preferences from the context
 * again, then reads or writes one key.
 */
package app.util

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

/**
 * Reads and writes the default shared preferences.
 */
object PrefsUtils {
    private fun prefs(context: Context): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)

    fun contains(context: Context, key: String): Boolean {
        return prefs(context).contains(key)
    }

    /**
     * apply updates the in-memory values at once and writes to disk in the background.
     */
    fun setBoolean(context: Context, key: String, value: Boolean) {
        prefs(context).edit().putBoolean(key, value).apply()
    }

    /**
     * The default is returned only when the key is missing.
     */
    fun getString2(context: Context, key: String, defaultValue: String?): String? {
        return prefs(context).getString(key, defaultValue)
    }

    /**
     * Storing null removes the key, so contains turns false and getString2 returns the default
     * again.
     */
    fun setString(context: Context, key: String, value: String?) {
        prefs(context).edit().putString(key, value).apply()
    }
}
