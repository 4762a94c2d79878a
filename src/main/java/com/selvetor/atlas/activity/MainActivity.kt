/*
 * Main screen of saved places: it loads them into PlaceAdapter, selects the current-location row,
 * and wires the timeline, the search panel, the sort menu and the location permission around a
 * ListState mode. The mode is the shared state, and setMode is its only writer. setMode sets the
 * adapter's converting flag, shows the search panel only in ADDING, and scrolls the timeline back
 * to now when CONVERTING ends. Timeline scrolls enter CONVERTING and send the scrolled time to the
 * adapter, a picked search result is added and returns the screen to NORMAL, and back leaves any
 * other mode first. The location fix arrives later through a callback, which redraws the
 * current-location row and the map.
 */
package com.selvetor.atlas.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.format.Time
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.place.Place
import app.premium.BillingManager
import app.premium.InterstitialAdManager
import app.settings.ListState
import app.settings.Preferences
import app.util.TimeUtils
import base.BaseActivity
import com.selvetor.atlas.R
import com.selvetor.atlas.views.MapDrawable
import com.selvetor.atlas.views.TimelineScrollView
import com.selvetor.atlas.views.TimelineView
import timezone.ClockSource
import touch.ItemTouchHelperCallback

/**
 * The saved places with live clocks. Scrolling the timeline converts a chosen time between them,
 * and the search panel adds built-in places.
 */
class MainActivity : BaseActivity(), PlaceAdapter.PlaceActionListener {
    lateinit var placeAdapter: PlaceAdapter
    lateinit var searchAdapter: CitySearchAdapter
    lateinit var timelineScroll: TimelineScrollView
    private lateinit var placeList: RecyclerView
    private lateinit var searchPanel: View
    private lateinit var searchField: EditText
    private lateinit var mapDrawable: MapDrawable
    /**
     * Lazy because placeAdapter is assigned only in onCreate. The first attachDragInManualOrder
     * call builds the helper, and later calls reuse that same helper, so they attach or detach it
     * instead of adding a second one.
     */
    private val itemTouchHelper by lazy { ItemTouchHelper(ItemTouchHelperCallback(placeAdapter)) }
    /**
     * Starts as NORMAL. Only setMode changes it, so the panel's visibility and the adapter's
     * converting flag stay in step with it.
     */
    var mode = ListState.NORMAL
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before setContentView, or the layout inflates with the old theme.
        setTheme(Preferences.getInstance(this).theme.style)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The background colour comes from the mainBgColor attribute of the theme chosen above.
        // Map calls later in the class go to the object that stopScrolling returns.
        mapDrawable = MapDrawable(resources.getDrawable(R.drawable.world_map, theme), Preferences.getColorFromAttr(this, R.attr.mainBgColor)).stopScrolling()
        findViewById<ImageView>(R.id.img_map).setImageDrawable(mapDrawable)

        placeAdapter = PlaceAdapter(this)
        placeAdapter.actionListener = this
        // The live clocks read the device time.
        placeAdapter.setClockSource(ClockSource.SYSTEM)
        placeList = findViewById(R.id.recycler_places)
        placeList.layoutManager = LinearLayoutManager(this)
        placeList.adapter = placeAdapter
        // first throws when no place is flagged as the current location, so the loaded list must
        // contain that row when the screen starts.
        placeAdapter.selectPlace(placeAdapter.places.first { it.isCurrentLocation })
        // Dragging is on only when the saved sort order is manual.
        attachDragInManualOrder()

        setUpTimeline()
        setUpSearch()

        InterstitialAdManager(this).showProgressInContainer(this, findViewById<ViewGroup>(R.id.layout_ads))
        // The null argument means nothing runs after billing connects.
        BillingManager.connectAndRun(this, null)

        // When coarse location is already granted, the fix is fetched now; otherwise the answer to
        // the request arrives in onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            fetchCurrentLocation()
        } else {
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 1)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // One granted permission among those asked for is enough to fetch.
        if (grantResults.any { it == PackageManager.PERMISSION_GRANTED }) fetchCurrentLocation()
    }

    private fun fetchCurrentLocation() {
        // Returns quietly when no current-location row exists.
        val current = placeAdapter.places.firstOrNull { it.isCurrentLocation } ?: return
        // The callback recomputes sun times for the new coordinates and redraws that row. It moves
        // the map marker only when the row is still the selected one.
        Place.fetchLastLocation(this, current) {
            current.calculateAstro()
            placeAdapter.notifyItemChanged(placeAdapter.places.indexOf(current))
            if (placeAdapter.selectedPlace == current) mapDrawable.showLocation(current)
        }
    }

    private fun setUpTimeline() {
        timelineScroll = findViewById(R.id.timeline_scroll)
        val timeline = findViewById<TimelineView>(R.id.timeline)
        // 24 hours of 96 dp between paddings of half the screen on each side.
        timeline.minimumWidth = timeline.scrollPadding * 2 + (24 * 96 * resources.displayMetrics.density).toInt()
        // The first scroll, to the current time, happens in the first pre-draw. The listener is set
        // after it, so only later scrolls convert.
        timelineScroll.viewTreeObserver.addOnPreDrawListener(object : android.view.ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // Removed at once, so the listener below is installed exactly once.
                timelineScroll.viewTreeObserver.removeOnPreDrawListener(this)
                timelineScroll.listener = object : TimelineScrollView.ScrollListenerAdapter() {
                    override fun onScrollStart(time: Time) {
                        // The first touch switches to converting and sets the reference time
                        // straight away, so the rows follow the finger from the start.
                        setMode(ListState.CONVERTING)
                        placeAdapter.setReferenceTime(time)
                    }

                    override fun onScrolling(time: Time) {
                        // Acts only while converting; a scroll that arrives in another mode leaves
                        // the rows unchanged.
                        if (mode.isConverting) placeAdapter.setReferenceTime(time)
                    }

                    // The end of a scroll counts as one more scroll step, so the rows show the
                    // final position.
                    override fun onScrollEnd(time: Time) = onScrolling(time)
                }
                return true
            }
        })
    }

    private fun setUpSearch() {
        searchPanel = findViewById(R.id.layout_search)
        searchField = findViewById(R.id.edit_search)
        searchAdapter = CitySearchAdapter.create(this)
        // A picked place gets its sun times before it joins the list. setMode then hides the
        // panel.
        searchAdapter.onPlaceClick = { place ->
            place.calculateAstro()
            placeAdapter.addPlace(place)
            setMode(ListState.NORMAL)
        }
        val results = findViewById<RecyclerView>(R.id.recycler_search)
        results.layoutManager = LinearLayoutManager(this)
        results.adapter = searchAdapter
        searchField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            // Every edit refilters the results with the full text of the field.
            override fun afterTextChanged(s: Editable) = searchAdapter.filterPlaces(s.toString())
        })
        val switchSet = findViewById<TextView>(R.id.btn_switch_set)
        switchSet.setOnClickListener {
            // Switches between the two sets and relabels the button with the set the next tap will
            // show. The current query is applied again so the new set is filtered the same way.
            if (searchAdapter.showingAlternate) searchAdapter.showPrimaryPlaces() else searchAdapter.showSecondaryPlaces()
            switchSet.setText(if (searchAdapter.showingAlternate) R.string.cities else R.string.time_zones)
            searchAdapter.filterPlaces(searchField.text.toString())
        }
    }

    /**
     * Converting shows the chosen time in every row. Going back to normal scrolls the timeline to
     * now and restarts the reference clock.
     */
    fun setMode(newMode: ListState) {
        // Asking for the mode already set does nothing, so the search field is not cleared and the
        // timeline is not animated again.
        if (newMode == mode) return
        // Leaving CONVERTING scrolls the timeline back to now, clears the adapter's converting
        // flag and selects the selected place again.
        if (mode.isConverting) {
            timelineScroll.animateToTime(TimeUtils.instance.now())
            placeAdapter.converting = false
            placeAdapter.selectedPlace?.let { placeAdapter.selectPlace(it) }
        }
        mode = newMode
        // Entering ADDING clears the previous query. setText fires the TextWatcher, so the result
        // list is refiltered with an empty query.
        searchPanel.visibility = if (mode == ListState.ADDING) View.VISIBLE else View.GONE
        if (mode == ListState.ADDING) searchField.setText("")
        // The flag is set before the refresh, so the visible rows redraw with the reference time.
        if (mode.isConverting) {
            placeAdapter.converting = true
            placeAdapter.refreshVisiblePlaces()
        }
    }

    private fun attachDragInManualOrder() {
        // Order 2 is manual, matching the menu mapping below. Attaching to null detaches the
        // helper, so rows can't be dragged in the other orders.
        itemTouchHelper.attachToRecyclerView(if (Preferences.getInstance(this).sortOrder == 2) placeList else null)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // From ADDING or CONVERTING, back returns to NORMAL. Only in NORMAL does it leave the
        // screen.
        if (mode != ListState.NORMAL) setMode(ListState.NORMAL) else super.onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        // Go Pro is shown only while nothing has been bought.
        menu.findItem(R.id.action_go_pro).isVisible = BillingManager.hasNoPurchases(this)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Sort codes 0, 1 and 2 are name, time zone and manual.
            R.id.action_add -> setMode(ListState.ADDING)
            R.id.action_sort_name -> sortBy(0)
            R.id.action_sort_time_zone -> sortBy(1)
            R.id.action_sort_manual -> sortBy(2)
            R.id.action_settings -> startActivity(Intent(this, SettingActivity::class.java))
            R.id.action_go_pro -> startActivity(Intent(this, BuyProActivity::class.java))
            else -> return super.onOptionsItemSelected(item)
        }
        // Every handled item consumes the event.
        return true
    }

    private fun sortBy(order: Int) {
        Preferences.getInstance(this).setSortOrder(order)
        // The reload re-reads the list in the new order. The old selection is kept if there was
        // one; otherwise the first row is selected, and an empty list would throw there.
        placeAdapter.reloadPlaces(this)
        placeAdapter.selectPlace(placeAdapter.selectedPlace ?: placeAdapter.places[0])
        // Checked again because the new order can turn dragging on or off.
        attachDragInManualOrder()
    }

    override fun onPlaceSaved(place: Place) {
        // A saved place is shown on the map.
        mapDrawable.showLocation(place)
    }

    /**
     * Updates and removals change nothing on this screen.
     */
    override fun onPlaceUpdated(place: Place) {}

    override fun onPlaceRemoved(place: Place) {}
}
