/*
 * Backs a searchable list of built-in places that the user can pick to add. Places arrive
 * asynchronously from PlaceLoader as a primary and a secondary list. One of them is the searchable
 * set, and the rows show either that set or the result of prefix filtering it through cityFilter.
 * Clicking a row stores the place in AppDatabase, copies the new id back to the loaded place so
 * later searches skip it, and hands the place to onPlaceClick. showPrimaryPlaces and
 * showSecondaryPlaces switch the searchable set and reset the rows to it, unfiltered.
 */
package com.selvetor.atlas.activity

import app.premium.AnalyticsTracker
import android.content.Context
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.TextClock
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.place.AppDatabase
import app.place.Place
import app.place.PlaceLoader
import app.settings.Preferences
import app.util.Callback
import app.util.FontCache
import app.util.TimeZoneFormatter
import com.selvetor.atlas.R
import java.util.Locale
import java.util.TimeZone

class CitySearchAdapter private constructor(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * True while the secondary list is the searchable set; showSecondaryPlaces sets it, and a load
     * or showPrimaryPlaces clears it.
     */
    var showingAlternate: Boolean = false
        private set

    private var primaryPlaces: List<Place> = mutableListOf()
    private var secondaryPlaces: List<Place> = mutableListOf()
    /**
     * The set the filter searches; it is always one of the two loaded lists.
     */
    private var searchablePlaces: List<Place> = mutableListOf()
    /**
     * What the rows show and what click positions index into: either the searchable set itself or
     * a filter result.
     */
    private var displayedPlaces: List<Place> = mutableListOf()

    /**
     * Receives the saved place after a click stores it; with no handler set, a click stores
     * nothing.
     */
    var onPlaceClick: ((Place) -> Any)? = null

    private val cityFilter = object : Filter() {
        @Suppress("kotlin:S3776")
        private fun matchPlace(place: Place, prefixString: String): Place? {
            // A place with a positive cityId is already saved, so it never appears in a non-empty
            // search.
            if (place.cityId > 0) return null

            // The prefix arrives lowercased in the default locale, while searchName is compared
            // exactly as stored.
            val placeName = place.searchName!!
            if (placeName.startsWith(prefixString))
                return place

            // a matching tag yields a copy of the place shown under that tag
            if (place.tags != null) {
                for (tag in place.tags!!) {
                    if (tag.lowercase(Locale.getDefault()).startsWith(prefixString)) {
                        val copy = place.copy()
                        copy.city = tag
                        return copy
                    }
                }
            }

            return null

        }

        // Filter runs this on a worker thread and publishResults on the UI thread.
        @Suppress("kotlin:S3776")
        override fun performFiltering(prefix: CharSequence): FilterResults {
            val results = FilterResults()

            if (prefix.isEmpty()) {
                // An empty prefix skips matchPlace, so already saved places are listed here too.
                val list = ArrayList(searchablePlaces)

                results.values = list
                results.count = list.size

            } else {
                val list = ArrayList<Place>()
                val prefixString = prefix.toString().lowercase(Locale.getDefault())

                for (place in searchablePlaces) {
                    val matchedPlace = matchPlace(place, prefixString) ?: continue
                    // A match whose city is exactly as long as the prefix goes first; prefix
                    // "rome" puts Rome ahead of Romeoville. Each such match is inserted at index
                    // 0, so several of them appear in reverse of their loaded order.
                    if (matchedPlace.city!!.length == prefixString.length) {
                        list.add(0, matchedPlace)
                    } else {
                        list.add(matchedPlace)
                    }
                }

                results.values = list
                results.count = list.size
            }

            return results
        }

        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            displayedPlaces = results.values as List<Place>
            notifyDataSetChanged()
        }
    }

    init {
        PlaceLoader.load(context, object : Callback<Pair<List<Place>, List<Place>>> {
            // A delivery that comes before onDone fills the lists without notifying; later
            // deliveries also refresh the rows.
            var loadDone = false
            override fun onPlacesLoaded(result: Pair<List<Place>, List<Place>>) {
                primaryPlaces = result.first
                secondaryPlaces = result.second
                searchablePlaces = primaryPlaces
                displayedPlaces = primaryPlaces
                showingAlternate = false

                if (loadDone) notifyDataSetChanged()
            }

            override fun onDone() {
                loadDone = true
            }
        })
    }

    internal inner class CityViewHolder(context: Context, itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        private val nameView: TextView
        private val countryView: TextView
        private val timezoneView: TextView
        private val clockView: TextClock

        init {
            nameView = itemView.findViewById<TextView>(R.id.text_city_name)
            countryView = itemView.findViewById<TextView>(R.id.text_city_country)
            timezoneView = itemView.findViewById<TextView>(R.id.text_city_timezone)
            clockView = itemView.findViewById<TextClock>(R.id.clock_city_time)

            FontCache.getInstance().applyTypeface(context, "futura_book", clockView)

            // Giving both TextClock formats the same pattern makes the app's 24-hour and
            // leading-zero preferences apply whatever the system clock setting is.
            var format = if (Preferences.getInstance(context).uses24HourFormat(context)) {
                if (Preferences.getInstance(context).isLeadingZero()) {
                    "kk:mm"
                } else {
                    "k:mm"
                }
            } else {
                if (Preferences.getInstance(context).isLeadingZero()) {
                    "hh:mm a"
                } else {
                    "h:mm a"
                }
            }
            clockView.format24Hour = format
            clockView.format12Hour = format

            itemView.setOnClickListener(this)
        }

        fun bind(place: Place) {
            nameView.text = place.city
            countryView.text = place.country

            // Rows whose city name starts with GMT get no time zone label.
            if (place.city!!.startsWith("GMT")) {
                timezoneView.visibility = View.GONE
            } else {
                timezoneView.visibility = View.VISIBLE
                timezoneView.text = TimeZoneFormatter.format(TimeZone.getTimeZone(place.timeZoneId))
            }

            clockView.timeZone = place.timeZoneId
        }

        override fun onClick(v: View) {
            val place = displayedPlaces[adapterPosition]
            // Only unsaved places are inserted; a place with a positive cityId is not stored again
            // and onPlaceClick is not called.
            if (onPlaceClick != null && place.cityId <= 0) {
                place.cityId = AppDatabase.getInstance(context).insertPlace(place)
                // A tag match is a copy, so the loaded place gets the id too.
                searchablePlaces.firstOrNull { it.placeId == place.placeId }?.cityId = place.cityId
                onPlaceClick?.invoke(place)
            }

            // The event is logged on every click, whether or not a place was stored.
            AnalyticsTracker.logEventWithLabel(context, "ADD_PLACE",
                    "ADD_BUILT_IN", place.city!!)
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as CityViewHolder).bind(displayedPlaces[position])
        // Even positions are activated and odd ones are not (rows 0 and 2 but not 1), which the
        // background set in onCreateViewHolder can use to alternate rows.
        viewHolder.itemView.isActivated = position % 2 == 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_city_search, parent, false)
        view.setBackgroundResource(R.drawable.bg_item_add_city)
        return CityViewHolder(context, view)
    }

    /**
     * Switching sets drops any filter result, and the current filter text is not applied again.
     */
    fun showPrimaryPlaces() {
        searchablePlaces = primaryPlaces
        displayedPlaces = searchablePlaces
        showingAlternate = false
        notifyDataSetChanged()
    }

    fun showSecondaryPlaces() {
        searchablePlaces = secondaryPlaces
        displayedPlaces = searchablePlaces
        showingAlternate = true
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return displayedPlaces.size
    }

    fun filterPlaces(filterText: String) {
        cityFilter.filter(filterText)
    }

    companion object {
        /**
         * The constructor is private, so instances are made here, and loading starts as soon as
         * one exists.
         */
        fun create(context: Context): CitySearchAdapter {
            return CitySearchAdapter(context)
        }
    }
}
