/*
 * Hosts the app's preference screen in a fragment container and keeps the action bar title in step
 * with the fragment shown. SettingsFragment builds the list of preferences, fills the home time
 * zone choices from saved places, and refreshes summaries while it is visible. onPreferenceChange
 * can veto a change: weather display needs a purchase, and some layout options restart
 * MainActivity. The activity itself watches every shared preference change while started and tells
 * the widget receiver to update. Fragments go on the back stack through showFragment, and back
 * closes the activity when only one entry is left.
 */
package com.selvetor.atlas.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import androidx.fragment.app.Fragment
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import app.place.Place
import app.place.PlaceLoader
import app.premium.BillingManager
import app.settings.Preferences
import app.util.ColorMath
import app.util.WindowColors
import com.selvetor.atlas.R
import com.selvetor.atlas.views.CustomSummaryListPreference
import com.selvetor.atlas.widget.WidgetUpdaterReceiver
import base.BaseActivity
import java.util.Random

class SettingActivity : BaseActivity(), SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Any fragment shown in layout_fragment is cast to this to get its action bar title, so a
     * fragment that does not implement it throws a ClassCastException.
     */
    interface Name {
        fun getTitle(context: Context): String
    }

    class SettingsFragment : PreferenceFragmentCompat(), Name, SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener {
        override fun getTitle(context: Context): String {
            return context.getString(R.string.settings)
        }

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            addPreferencesFromResource(R.xml.pref)
            // Only these five keys pass through onPreferenceChange for veto or restart; other
            // preferences are saved without it.
            findPreference<Preference>("PREF_SHOW_WEATHER")?.onPreferenceChangeListener = this
            findPreference<Preference>("PREF_TRUE_BLACK")?.onPreferenceChangeListener = this
            findPreference<Preference>("PREF_COMPACT")?.onPreferenceChangeListener = this
            findPreference<Preference>("PREF_SHOW_DAY")?.onPreferenceChangeListener = this
            findPreference<Preference>("PREF_HOME_TIMEZONE")?.onPreferenceChangeListener = this

            val homeTimeZonePref = findPreference<ListPreference>("PREF_HOME_TIMEZONE")
            if (homeTimeZonePref != null) {
                // entries and entryValues are parallel arrays with a leading "None" item whose
                // value is empty. For example, two places give arrays of size 3, and place i goes
                // to index i + 1 as "(label) address" with its time zone id as the value.
                val places = ArrayList<Place>()
                PlaceLoader.loadPlaces(homeTimeZonePref.context, places)
                Place.sortByTimeZone(places)
                val entries = arrayOfNulls<CharSequence>(1 + places.size)
                entries[0] = "None"
                val entryValues = arrayOfNulls<CharSequence>(1 + places.size)
                entryValues[0] = ""
                places.forEachIndexed {i, place ->
                    entries[i + 1] = "(" + place.label + ") " + place.address
                    entryValues[i + 1] = place.timeZoneId
                }
                homeTimeZonePref.entries = entries
                homeTimeZonePref.entryValues = entryValues
            }
        }

        override fun onActivityCreated(savedInstanceState: Bundle?) {
            super.onActivityCreated(savedInstanceState)
            updateSummaries()
            // Without a purchase, the weather option is marked with a pro icon; the change itself
            // is blocked in onPreferenceChange.
            if (!BillingManager.hasPurchases(requireContext(), Random().nextInt())) {
                findPreference<Preference>("PREF_SHOW_WEATHER")?.setIcon(R.drawable.ic_pro)
            }
        }

        override fun onStop() {
            // The listener is held only from onStart to onStop, so summaries refresh only while
            // the fragment is visible.
            PreferenceManager.getDefaultSharedPreferences(requireContext()).unregisterOnSharedPreferenceChangeListener(this)
            super.onStop()
        }

        override fun onStart() {
            super.onStart()
            PreferenceManager.getDefaultSharedPreferences(requireContext()).registerOnSharedPreferenceChangeListener(this)
            // Refreshes on start as well, because any changes made while the fragment was stopped
            // were not heard.
            updateSummaries()
        }

        fun updateSummaries() {
            val timeFormat = Preferences.getInstance(requireContext()).getTimeFormat()
            // The stored value "DEFAULT" shows the localized system-default text; any other format
            // string is shown as stored.
            findPreference<CustomSummaryListPreference>("PREF_TIME_FORMAT")?.summary = if (TextUtils.equals(timeFormat, "DEFAULT"))
                getString(R.string.format_system_default)
            else timeFormat
            val scrollingInterval = Preferences.getInstance(requireContext()).getScrollingInterval()
            findPreference<CustomSummaryListPreference>("PREF_SCROLLING_INTERVAL")?.summary =
                    getString(R.string._minutes, scrollingInterval)
        }

        /**
         * Returning false rejects the new value so it is not saved.
         */
        override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
            return when (preference.key) {
                "PREF_SHOW_WEATHER" -> {
                    if (BillingManager.hasPurchases(requireContext(), Random().nextInt())) {
                        true
                    } else {
                        // Without a purchase, the purchase screen opens and the weather switch
                        // keeps its old value.
                        requireActivity().startActivity(Intent(activity, BuyProActivity::class.java))
                        false
                    }
                }
                "PREF_COMPACT",
                "PREF_TRUE_BLACK",
                "PREF_SHOW_DAY",
                "PREF_HOME_TIMEZONE" -> {
                    // Clears Preferences before MainActivity is restarted to show these layout
                    // options and the home place.
                    Preferences.clear()
                    startMainActivity(requireActivity())
                    true
                }
                else -> true
            }
        }

        override fun onPreferenceTreeClick(preference: Preference): Boolean {
            return if (preference.key == "PREF_CONTACT") {
                val activity = activity
                // startActivity returns Unit, so also runs whenever the activity is not null. It
                // turns off the window transition because ContactActivity animates its own buttons
                // in.
                activity?.startActivity(Intent(activity, ContactActivity::class.java))?.also {
                    activity.overridePendingTransition(0, 0)
                }
                // Both custom keys report the click as handled even when no activity is attached.
                true
            } else if (preference.key == "PREF_WIDGET_CONFIG") {
                val activity = activity
                activity?.startActivity(Intent(activity, WidgetSettingActivity::class.java))
                true
            } else super.onPreferenceTreeClick(preference)
        }

        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
            updateSummaries()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = Preferences.getInstance(this)
        // The stored theme is applied before setContentView, so the layout inflates with it.
        setTheme(prefs.theme.style)
        setContentView(R.layout.activity_fragment)
        supportActionBar?.also {
            it.setDisplayHomeAsUpEnabled(true)
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            it.elevation = 0f
        }
        showFragment(SettingsFragment())
    }

    /**
     * Every call adds a back stack entry, so the first fragment shown is entry one, which
     * onBackPressed uses to decide when to close.
     */
    fun showFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
                .replace(R.id.layout_fragment, fragment)
                .addToBackStack(fragment::class.java.simpleName)
                .commit()
        supportActionBar?.also {
            it.title = (fragment as Name).getTitle(this)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    fun applyThemeColors() {
        // The window background takes the theme's mainBgColor attribute, and both system bars use
        // that color multiplied through ColorMath with one fixed color.
        val bgColor = Preferences.getColorFromAttr(this, R.attr.mainBgColor)
        window.setBackgroundDrawable(ColorDrawable(bgColor))
        WindowColors.apply {
            applyStatusBarColor(this@SettingActivity, ColorMath.multiplyColors(bgColor, -0x222223))
            applyNavigationBarColor(this@SettingActivity, ColorMath.multiplyColors(bgColor, -0x222223))
        }
    }

    /**
     * The super call is skipped on purpose when closing, so the single fragment is not popped and
     * an empty container is never shown.
     */
    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        if (supportFragmentManager.backStackEntryCount == 1) {
            finish()
        } else {
            try {
                // The title is reset in finally from whichever fragment now fills layout_fragment,
                // even if the pop throws.
                super.onBackPressed()
            } finally {
                supportActionBar?.also {
                    val fragment = supportFragmentManager.findFragmentById(R.id.layout_fragment)
                    it.title = (fragment as Name).getTitle(this)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Colors are applied on every start, so returning to this screen picks up the current
        // theme.
        applyThemeColors()
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this)
    }

    override fun onStop() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this)
        super.onStop()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Any key change, including ones unrelated to widgets, triggers a widget update.
        WidgetUpdaterReceiver.update(this)
    }

    companion object {
        fun startMainActivity(activity: Activity) {
            // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing MainActivity in its
            // task, so the settings screen stacked over it closes and MainActivity comes back with
            // the new settings. It is entered with a fade.
            activity.startActivity(Intent(activity, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
    }
}
