/*
 * Shows a sheet dialog, anchored to the bottom of the screen, with details of one saved place: its
 * name and label, its time zone, its offset from the device's zone, its distance from the current
 * location and a small map preview. show builds the dialog and its buttons, populateView fills the
 * info rows, and configureMap runs later, once the map is ready. Removing a place deletes it from
 * the database, tells the listener and closes the sheet. Editing closes the sheet, opens a text
 * input, and calls show again when that input is dismissed.
 */
package com.selvetor.atlas.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.text.format.Time
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.place.AppDatabase
import app.place.Place
import app.premium.AnalyticsTracker
import app.premium.BillingManager
import app.premium.InterstitialAdManager
import app.util.FontCache
import app.util.GeoUtils
import app.util.TextInputDialog
import app.util.TimeUtils
import app.util.TimeZoneFormatter
import com.selvetor.atlas.R
import com.selvetor.atlas.activity.PlaceAdapter.PlaceActionListener
import com.selvetor.atlas.widget.WidgetUpdaterReceiver
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.TileOverlay
import weather2.WeatherReporter
import java.util.Calendar
import java.util.Random
import kotlin.math.abs

object PlaceDetailsDialog {

	/**
	 * Wraps one info row's two text views; rootView is kept so the whole row can be hidden.
	 */
	class PlaceInfoRow(val rootView: View) {
		val primaryTitle: TextView = rootView.findViewById(R.id.text_primary_title)
		val secondaryTitle: TextView = rootView.findViewById(R.id.text_secondary_title)
	}

	@SuppressLint("InflateParams")
	fun show(caller: Activity, place: Place, placeActionListener: PlaceActionListener) {
		val sheetTheme = ContextThemeWrapper(caller, R.style.AppTheme_Dialog_Sheet)
		val interstitialAdManager = InterstitialAdManager(caller)

		val builder = AlertDialog.Builder(sheetTheme, R.style.AppTheme_Dialog_Sheet)

		val inflater = LayoutInflater.from(sheetTheme)
		val contentView = inflater.inflate(R.layout.dialog_place_infos, null)
		populateView(sheetTheme, contentView, place)
		builder.setView(contentView)

		val btnEdit = contentView.findViewById<View>(R.id.img_edit_label)

		builder.setNegativeButton(R.string.close, null)

		// The current location and home get no Remove button, so only Close is offered for them.
		if (!place.isCurrentLocation && !place.isHome()) {
			builder.setPositiveButton(R.string.remove) {
				dialog: DialogInterface?, _: Int -> removePlace(caller, place, placeActionListener, dialog!!) }
		}

		val alertDialog = builder.create()

		// Anchors the sheet to the bottom edge; nothing happens if the dialog has no window.
		alertDialog.window?.let {
			it.attributes?.gravity = Gravity.BOTTOM
		}
		// Set after create() because the edit handler needs the AlertDialog instance to dismiss
		// it.
		btnEdit?.setOnClickListener { v: View? -> editPlace(interstitialAdManager, alertDialog, caller, place, placeActionListener, v) }

		interstitialAdManager.showAdWhenDismissed(caller, alertDialog)
		alertDialog.show()

		AnalyticsTracker.sendEvent(caller,"VIEW_PLACE_DETAIL")
	}

	/**
	 * The place is deleted first, then the listener is told, so it can drop the place from its
	 * list before the sheet closes.
	 */
	private fun removePlace(caller: Activity, place: Place, placeActionListener: PlaceActionListener, dialog: DialogInterface) {
		AppDatabase.getInstance(caller).removePlace(place)
		placeActionListener.onPlaceRemoved(place)
		dialog.dismiss()
		AnalyticsTracker.sendEvent(caller,"REMOVE_PLACE")
	}

	private fun editPlace(interstitialAdManager: InterstitialAdManager, alertDialog: AlertDialog, caller: Activity, place: Place, changeListener: PlaceActionListener, v: View?) {
		// The ad manager's dismiss listener is cleared before the programmatic dismiss below, so
		// closing the sheet to edit does not run that handler.
		interstitialAdManager.clearDismissListener(alertDialog)
		alertDialog.dismiss()

		// However the input dialog ends, its dismiss listener calls show again with the same Place
		// object, so the sheet reopens with the new name if one was confirmed.
		TextInputDialog
				.show(caller, caller.getString(R.string.edit_label), place.name) { newText: String ->
					AnalyticsTracker.sendEvent(caller,"EDIT_PLACE_LABEL")
					// The Place is changed in place, so the listener, the widgets and the reopened
					// sheet all see the new name.
					place.name = newText
					AppDatabase.getInstance(caller).updatePlace(place)
					changeListener.onPlaceUpdated(place)
					WidgetUpdaterReceiver.updateWidgets(caller)
				}
				.setOnDismissListener { _ -> show(caller, place, changeListener) }
	}

	private fun populateView(context: Context, contentView: View, place: Place) {
		if (place.name.isNullOrBlank()) {
			contentView.findViewById<TextView>(R.id.text_city_name).text = place.label
			contentView.findViewById<View>(R.id.text_city_name_original).visibility = View.GONE
		} else {
			contentView.findViewById<TextView>(R.id.text_city_name).text = place.name
			contentView.findViewById<TextView>(R.id.text_city_name_original).text = place.label
		}

		val localTimeRow = PlaceInfoRow(contentView.findViewById(R.id.layout_city_timezone))
		FontCache.getInstance().applyTypeface(context, "futura_book", localTimeRow.primaryTitle)
		val timeZone = place.resolveTimeZone()
		localTimeRow.primaryTitle.text = TimeZoneFormatter.format(timeZone)
		localTimeRow.secondaryTitle.text = timeZone.displayName

		val timeDifferenceRow = PlaceInfoRow(contentView.findViewById(R.id.layout_city_time_diff))
		FontCache.getInstance().applyTypeface(context, "futura_book", timeDifferenceRow.primaryTitle)
		// Offset of the place's time zone relative to the device's, in seconds
		val timeDiff = TimeUtils.nowInZone(place.resolveTimeZone()).gmtoff - Time().run {
			// setToNow fills gmtoff with the device zone's current UTC offset in seconds.
			setToNow()
			gmtoff
		}
		// Example: timeDiff -19800 gives hours -5 and minutes (-1800)/60 = -30, because Kotlin's %
		// keeps the dividend's sign; abs turns these into "5h30m".
		val hours = timeDiff / 3600
		val minutes = (timeDiff % 3600) / 60
		timeDifferenceRow.primaryTitle.text = String.format("%dh%02dm", abs(hours), abs(minutes))
		// The displayed number has no sign, so the sign of the raw difference picks the behind,
		// ahead or same wording.
		when {
			timeDiff < 0 -> {
				timeDifferenceRow.secondaryTitle.setText(R.string.time_behind_current_location)
			}
			timeDiff > 0 -> {
				timeDifferenceRow.secondaryTitle.setText(R.string.time_ahead_current_location)
			}
			else -> {
				timeDifferenceRow.secondaryTitle.setText(R.string.time_same_current_location)
			}
		}

		val distanceRow = PlaceInfoRow(contentView.findViewById(R.id.layout_city_distance))
		FontCache.getInstance().applyTypeface(context, "futura_book", distanceRow.primaryTitle)
		val currentPlace = AppDatabase.getInstance(context).currentPlace
		// A current place with latitude or longitude exactly 0 is treated as unknown, and the
		// distance row is hidden.
		if (place.hasNoCoordinates() || currentPlace.longitude == 0F || currentPlace.latitude == 0F) {
			distanceRow.rootView.visibility = View.GONE
		} else {
			val distance = GeoUtils.distanceKm(currentPlace.latitude.toDouble(), currentPlace.longitude.toDouble(),
					place.latitude.toDouble(), place.longitude.toDouble())
			// The distance is cut to whole kilometres with locale grouping, for example 1234.7
			// becomes "1,234km".
			distanceRow.primaryTitle.text = String.format("%,dkm", distance.toInt())
			distanceRow.secondaryTitle.setText(R.string.from_current_location)
		}

		// With no coordinates, or when Play services is unavailable, the map is replaced by a
		// spacer.
		if (place.hasNoCoordinates() || GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
			contentView.findViewById<View>(R.id.map_container).visibility = View.GONE
			contentView.findViewById<View>(R.id.space).visibility = View.VISIBLE

		} else {
			val mapView = contentView.findViewById<MapView>(R.id.map)
			// MapView needs its lifecycle calls forwarded; only onCreate is called here, with no
			// saved state.
			mapView.onCreate(null)
			mapView.getMapAsync { googleMap: GoogleMap -> configureMap(place, context, contentView, googleMap) }
		}

		contentView.findViewById<View>(R.id.img_edit_label).visibility = if (place.isCurrentLocation) View.GONE else View.VISIBLE
		// This runs last, so it decides the original-name line: it is hidden for the current
		// location, for home or for a blank name.
		contentView.findViewById<View>(R.id.text_city_name_original).visibility = if (place.isCurrentLocation || place.isHome() || place.name.isNullOrBlank()) View.GONE else View.VISIBLE
	}

	private fun configureMap(place: Place, context: Context, contentView: View, googleMap: GoogleMap) {
		// The map is a static preview: gestures and toolbar are off, and the camera is centred on
		// the marker at zoom 6.
		googleMap.uiSettings.setAllGesturesEnabled(false)
		googleMap.uiSettings.isMapToolbarEnabled = false

		val placeLatLng = LatLng(place.latitude.toDouble(), place.longitude.toDouble())
		googleMap.addMarker(MarkerOptions().position(placeLatLng))
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(placeLatLng, 6f))

		val sunTimes = place.astroData
		val placeCalendar = Calendar.getInstance(place.resolveTimeZone())
		// The dark style is used when the place's astro data reports night for the current time in
		// the place's zone.
		if (sunTimes.isNightCalendar(placeCalendar)) {
			googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(context, R.raw.darkmap))
		}

		val toggleButton = contentView.findViewById<View>(R.id.btn_toggle_weather)
		// With purchases, the toggle creates the weather overlay on first selection and afterwards
		// only switches its visibility.
		if (BillingManager.hasPurchases(context, Random().nextInt())) {
			var weatherTile : TileOverlay? = null
			toggleButton.setOnClickListener {
				toggleButton.isSelected = !toggleButton.isSelected
				if (toggleButton.isSelected) {
					if (weatherTile != null) {
						weatherTile!!.isVisible = true
					} else {
						weatherTile = WeatherReporter.getOrCreate(context).createTileOverlay(googleMap)
					}
				} else {
					weatherTile?.isVisible = false
				}
			}
			// The simulated click selects the toggle at once, so the overlay starts out shown.
			toggleButton.callOnClick()
		} else {
			// Without purchases, the toggle opens BuyProActivity instead.
			toggleButton.setOnClickListener {
				context.startActivity(Intent(context, BuyProActivity::class.java))
			}
		}
	}
}
