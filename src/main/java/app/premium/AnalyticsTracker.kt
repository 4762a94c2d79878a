/*
 * Sends app events to Firebase Analytics and builds a Google Analytics tracker from an XML config.
 * Every send also writes to the error log, and any throwable from the Firebase calls is caught and
 * ignored, so analytics failures never reach the caller. Settings changes arrive through a
 * listener on the default SharedPreferences. onSettingChanged maps known keys to readable labels,
 * reads the current value back through Preferences, and logs it under a SETTING_CHANGED event.
 * Each call to registerPreferenceListener registers a new listener and keeps only the latest one
 * in the field.
 */
package app.premium

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import androidx.preference.PreferenceManager
import app.settings.Preferences
import com.selvetor.atlas.R
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.Tracker
import com.google.firebase.analytics.FirebaseAnalytics

object AnalyticsTracker {
    fun createTracker(application: Application): Tracker {
        return GoogleAnalytics.getInstance(application)
            .newTracker(R.xml.analytics)
    }

    /**
     * Uses the action as the event name and sends an empty parameter bundle.
     */
    fun sendEvent(context: Context, action: String) {
        Log.e("JDOE", "sendAnalytics: $action")
        try {
            FirebaseAnalytics.getInstance(context)
                .logEvent(action, Bundle())
        } catch (e: Throwable) {
        }
    }

    /**
     * Uses the category as the Firebase event name and puts the content under the fixed parameter
     * key "content".
     */
    fun logEvent(context: Context, category: String, content: String) {
        Log.e("JDOE", "$category - $content")
        try {
            FirebaseAnalytics.getInstance(context)
                .logEvent(category, Bundle().apply {
                    putString("content", content)
                })
        } catch (e: Throwable) {
        }
    }

    /**
     * Unlike logEvent, the action becomes the parameter key and the label becomes its value. For
     * example, category SETTING_CHANGED, action "Show weather" and label "ON" produce one event
     * with that single parameter.
     */
    fun logEventWithLabel(context: Context, category: String, action: String, label: String) {
        Log.e("JDOE", "$category - $action - $label")
        try {
            FirebaseAnalytics.getInstance(context)
                .logEvent(category, Bundle().apply {
                    putString(action, label)
                })
        } catch (e: Throwable) {
        }
    }

    private fun logSetting(context: Context, setting: String, value: String) {
        logEventWithLabel(context, "SETTING_CHANGED", setting, value)
    }

    /**
     * Turns the boolean into an "ON" or "OFF" label, so toggles and string settings share one
     * event format.
     */
    private fun logToggleSetting(context: Context, label: String, value: Boolean) {
        logEventWithLabel(context, "SETTING_CHANGED", label, if (value) "ON" else "OFF")
    }

    // SharedPreferences holds its listeners weakly, so the registered one is kept here.
    private var preferenceListener: SharedPreferences.OnSharedPreferenceChangeListener? = null

    fun registerPreferenceListener(context: Context) {
        // The listener captures this context and uses it for every later change.
        preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { preferences, key ->
            onSettingChanged(context, preferences, key)
        }
        PreferenceManager.getDefaultSharedPreferences(context)
            .registerOnSharedPreferenceChangeListener(preferenceListener)
    }

    fun onSettingChanged(
        context: Context,
        preferences: SharedPreferences?,
        key: String?
    ) {
        // Unknown keys, including a null key, match no branch and log nothing.
        when (key) {

            "PREF_SHOW_WEATHER" -> {
                logToggleSetting(
                    context,
                    "Show weather",
                    Preferences.getInstance(context).isShowWeather()
                )
            }

            "PREF_USE_FEEL_LIKE" -> {
                logToggleSetting(
                    context,
                    "Use feel like temp",
                    Preferences.getInstance(context).isUseFeelLike()
                )
            }

            "PREF_TRUE_BLACK" -> {
                // The logged value is the name of the theme enum read from Preferences, not an
                // ON/OFF toggle.
                logSetting(
                    context,
                    "Use Dark theme",
                    Preferences.getInstance(context).theme.name
                )
            }

            "PREF_F_DEGREE" -> {
                logToggleSetting(
                    context,
                    "Use F degree",
                    Preferences.getInstance(context).isFDegree()
                )
            }

            "PREF_TIME_FORMAT" -> {

            }

            "PREF_TIME_SIMPLE_COLOR" -> {
                logToggleSetting(
                    context,
                    "Use Simple color clock",
                    Preferences.getInstance(context).isTimeSimpleColor()
                )
            }

            "KEY_SORT_ORDER" -> {
                // Only sort orders 0, 1 and 2 are logged, each under its own label with the value
                // ON; any other value logs nothing.
                when (Preferences.getInstance(context).sortOrder) {
                    0 -> logToggleSetting(
                        context,
                        "Sort place by name",
                        true
                    )
                    1 -> logToggleSetting(
                        context,
                        "Sort place by time",
                        true
                    )
                    2 -> logToggleSetting(
                        context,
                        "Sort place by manual",
                        true
                    )
                }
            }
        }
    }
}
