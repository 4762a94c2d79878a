/*
 * Shows the user's saved places as rows, each displaying its time against a shared reference
 * calendar taken from the selected place. The list is read from AppDatabase, sorted by the
 * sortOrder preference, and gets the home place inserted at index 1. addPlace, removePlace and
 * onItemMove keep it in order afterward, and drag moves write ranks back to the database. A place
 * other than the current location that has no time zone id is shown as a loading row, and binding
 * that row resolves the zone in a coroutine before moving the place to its sorted slot. Views are
 * tracked between attach and detach, so selectPlace, refreshVisiblePlaces and setReferenceTime
 * update only on-screen views, and only those views listen for weather and preference changes.
 */
package com.selvetor.atlas.activity

import android.content.Context
import android.content.SharedPreferences
import android.text.format.Time
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import app.place.AppDatabase
import app.place.Place
import app.settings.ListState
import app.settings.Preferences
import com.selvetor.atlas.R
import com.selvetor.atlas.views.PlaceListItemView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timezone.ClockSource
import timezone.TimeZoneResolver
import touch.ItemTouchCallback
import weather2.WeatherReporter
import java.util.Calendar
import java.util.Collections

class PlaceAdapter(context: AppCompatActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>()
        , ItemTouchCallback {

    /**
     * The activity itself; its lifecycleScope runs the time zone lookups.
     */
    private var lifecycleOwner: LifecycleOwner = context
    private val context: AppCompatActivity = context
    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    val places: MutableList<Place> = mutableListOf()
    val weatherReporter: WeatherReporter = WeatherReporter.getOrCreate(context)

    /**
     * Views currently attached to the window, added in onViewAttachedToWindow and removed in
     * onViewDetachedFromWindow.
     */
    private val boundViews: MutableList<PlaceListItemView> = mutableListOf()

    /**
     * Reference time for all rows, in the selected place's zone; it is null until selectPlace
     * first runs.
     */
    var calendar: Calendar? = null
    var selectedPlace: Place? = null
    private var clockSource: ClockSource? = null
    /**
     * When true, rows use CONVERTING mode, long presses open no menu, and selectPlace keeps the
     * calendar's instant.
     */
    var converting: Boolean = false
    var actionListener: PlaceActionListener? = null

    init {
        loadPlaces(context)
    }

    /**
     * Values 0, 1 and 2 choose name, time zone or rank order, and any other value leaves the order
     * as it is. Callers use the list they passed in afterward, so the ordering has to happen in
     * that list.
     */
    private fun sortPlaces(places: List<Place>) {
        when (Preferences.getInstance(context).sortOrder) {
            0 -> Place.sortByName(places)
            1 -> Place.sortByTimeZone(places)
            2 -> Place.sortByRank(places)
        }
    }

    private fun loadPlaces(context: Context) {
        val savedPlaces = AppDatabase.getInstance(context).queryPlaces()
        sortPlaces(savedPlaces)

        places.clear()
        places.addAll(savedPlaces)

        val homePlace = Place.loadHomePlace(this.context)
        if (homePlace != null) {
            // Index 1 puts the home place right after the first saved place (the current location,
            // which sorts first), so at least one saved place must exist.
            places.add(1, homePlace)
        }
    }

    /**
     * Returns whether the long press was consumed. It returns false, showing no menu, in
     * converting mode, in rank order where rows are dragged, and for a current location whose
     * latitude or longitude is zero.
     */
    private fun showPlaceMenu(holder: RecyclerView.ViewHolder, place: Place): Boolean {
        if (converting) return false

        if (Preferences.getInstance(context).sortOrder == 2) return false

        if (place.isCurrentLocation && (place.latitude == 0f || place.longitude == 0f)) return false

        PlaceDetailsDialog.show(context, place, object : PlaceActionListener {
            override fun onPlaceUpdated(place: Place) {
                refreshVisiblePlaces()
            }

            override fun onPlaceSaved(place: Place) {}

            override fun onPlaceRemoved(place: Place) {
                removePlace(place)
            }
        })
        return true
    }

    /**
     * Pushes the reference calendar, the selection highlight and the mode to each attached view;
     * detached views catch up when they are next attached.
     */
    fun refreshVisiblePlaces() {
        for (view in boundViews) {
            view.setReferenceTime(calendar, view.mPlace == selectedPlace)
            view.mode = if (converting) ListState.CONVERTING else ListState.NORMAL
            view.refresh()
        }
    }

    /**
     * Rereads the database and redraws every row.
     */
    fun reloadPlaces(context: Context) {
        loadPlaces(context)
        notifyDataSetChanged()
    }

    internal class PlaceViewHolder(val placeView: PlaceListItemView)
        : RecyclerView.ViewHolder(placeView)

    class LoadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * The index is read after sorting, so the insertion is reported at the place's sorted
     * position.
     */
    fun addPlace(place: Place) {
        places.add(place)
        sortPlaces(places)
        notifyItemInserted(places.indexOf(place))
    }

    fun removePlace(place: Place) {
        // The index is taken before removal so that notifyItemRemoved names the row the place
        // occupied.
        val index = places.indexOf(place)

        places.remove(place)
        notifyItemRemoved(index)
        actionListener?.onPlaceRemoved(place)

        // After a removal the current location becomes the selected place, and listeners are told
        // of it through onPlaceSaved.
        val locationPlace = places.firstOrNull { it.isCurrentLocation }
        if (locationPlace != null) {
            selectPlace(locationPlace)
            actionListener?.onPlaceSaved(locationPlace)
        }
    }

    /**
     * Only the hour and minute change, and the date and the calendar's zone stay; a reference of
     * 14:30 sets the selected place's calendar to 14:30 on the same day. Nothing happens before
     * the first selectPlace.
     */
    fun setReferenceTime(reference: Time) {
        val calendar = calendar
        if (calendar != null) {
            calendar[Calendar.HOUR_OF_DAY] = reference.hour
            calendar[Calendar.MINUTE] = reference.minute
            for (view in boundViews) {
                view.updateClock(calendar)
            }
        }
    }

    fun setClockSource(source: ClockSource?) {
        clockSource = source

        // One full refresh is enough when any non-current-location place still lacks a zone, so
        // the loop stops at the first one it finds.
        if (source != null) {
            for (p in places) {
                if (!p.isCurrentLocation) {
                    if (p.timeZoneId.isNullOrBlank()) {
                        notifyDataSetChanged()
                        break
                    }
                }
            }
        }
    }

    fun selectPlace(place: Place) {
        selectedPlace = place
        // In converting mode the existing calendar is given the new zone, which keeps its instant,
        // so the chosen time is shown in that zone. Otherwise a new calendar starts at the current
        // time in the place's zone.
        if (calendar != null && converting) {
            calendar!!.timeZone = place.resolveTimeZone()
        } else {
            calendar = Calendar.getInstance(place.resolveTimeZone())
        }

        refreshVisiblePlaces()
    }

    override fun getItemCount(): Int = places.size

    /**
     * Type 1 is the loading row, for a place other than the current location whose time zone id is
     * null or blank; every other place is type 0.
     */
    override fun getItemViewType(position: Int): Int {
        val place = places[position]
        if (!place.isCurrentLocation)
            if (place.timeZoneId.isNullOrBlank()) {
                return 1
            }
        return 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val place = places[position]
        when (getItemViewType(position)) {
            0 -> {
                val placeView = (holder as PlaceViewHolder).placeView
                // Listeners are set again on each bind, so they capture the place now at this
                // position.
                placeView.setReferenceTime(calendar, place == selectedPlace)
                placeView.bindPlace(place)
                placeView.setOnClickListener {
                    selectPlace(place)
                    // A plain click both selects the place and reports it through onPlaceSaved.
                    actionListener?.onPlaceSaved(place)
                }
                placeView.setOnLongClickListener { showPlaceMenu(holder, place) }
            }
            // A new lookup is launched each time a loading row is bound.
            1 -> updateTimeZoneInfo(place)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 1) {
            val view = LayoutInflater.from(context).inflate(R.layout
                    .list_item_city_loading, parent, false)
            return LoadingViewHolder(view)
        } else {
            // The compact preference is read when a view is created, so views that already exist
            // keep their layout.
            val layoutRes = if (Preferences.getInstance(context).isCompact()) R.layout.list_item_city_compact else R.layout.list_item_city
            val placeView = LayoutInflater.from(context)
                    .inflate(layoutRes, parent, false) as PlaceListItemView
            placeView.adapter = this@PlaceAdapter
            return PlaceViewHolder(placeView)
        }
    }

    /**
     * Registering here and undoing it on detach means only on-screen views receive weather and
     * preference updates. The view is brought up to date here because refreshes skip it while it
     * is detached.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        if (holder is PlaceViewHolder) {
            val placeView = holder.placeView
            boundViews.add(placeView)

            weatherReporter.addListener(placeView)
            preferences.registerOnSharedPreferenceChangeListener(placeView)

            placeView.setReferenceTime(calendar, placeView.mPlace == selectedPlace)
            placeView.mode = if (converting) ListState.CONVERTING else ListState.NORMAL
            placeView.refresh()
        }
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        if (holder is PlaceViewHolder) {
            val placeView = holder.placeView
            boundViews.remove(placeView)

            weatherReporter.removeListener(placeView)
            preferences.unregisterOnSharedPreferenceChangeListener(placeView)
        }
    }

    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        val fromPlace = places[fromPosition]
        // The home place and the current location can neither be moved nor displaced.
        if (fromPlace.isHome() || fromPlace.isCurrentLocation) return false

        val toPlace = places[toPosition]
        if (toPlace.isHome() || toPlace.isCurrentLocation) return false

        // Adjacent swaps carry the item one step at a time; moving from 2 to 4 swaps 2 with 3,
        // then 3 with 4. Equal positions swap nothing.
        if (fromPosition < toPosition) {
            for (i in fromPosition..toPosition - 1)
                Collections.swap(places, i, i + 1)
        } else if (toPosition + 1 <= fromPosition) {
            for (i in fromPosition downTo toPosition + 1)
                Collections.swap(places, i, i - 1)
        }

        // Every movable place, not only the moved ones, gets its list index as rank and is written
        // to the database.
        places.forEachIndexed { index, place ->
            if (!place.isCurrentLocation && !place.isHome()) {
                place.rank = index
                AppDatabase.getInstance(this.context).updatePlace(place)
            }
        }

        notifyItemMoved(fromPosition, toPosition)

        return true
    }

    // resolves the missing time zone, then moves the place to its sorted position
    private fun updateTimeZoneInfo(place: Place) {
        // Cancelled with the owner's lifecycle, and dispatched after the current layout pass. The
        // move is reported from the place's index when the lookup completes, as earlier lookups
        // may have moved it since the bind; the moved row is then rebound as a place row.
        lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            TimeZoneResolver.resolve(context, place)
            val position = places.indexOf(place)
            sortPlaces(places)
            // If sortOrder is outside 0 to 2, the order does not change and target equals
            // position.
            val target = places.indexOf(place)
            notifyItemMoved(position, target)
            notifyItemChanged(target)
        }
    }

    override fun onItemSelected(holder: RecyclerView.ViewHolder?) {
        // Drag highlight; onItemClear replaces it with the theme's selectableItemBackground.
        holder?.itemView?.setBackgroundResource(R.drawable.place_drag_bg)
    }

    override fun onItemClear(holder: RecyclerView.ViewHolder) {
        val typedValue = TypedValue()
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)
        holder.itemView.setBackgroundResource(typedValue.resourceId)
    }

    /**
     * Besides its own event, onPlaceSaved is also sent when a row is clicked and when a removal
     * moves the selection to the current location.
     */
    interface PlaceActionListener {
        fun onPlaceUpdated(place: Place)

        fun onPlaceSaved(place: Place)

        fun onPlaceRemoved(place: Place)
    }
}
