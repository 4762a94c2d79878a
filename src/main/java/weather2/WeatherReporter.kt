/*
 * Runs weather fetches for Places one at a time, in request order. requestWeather queues a place
 * unless it is already queued or being fetched, and starts a chain of fetches if the fetching flag
 * is off. fetchPendingWeather takes one place, fetches and saves its weather on the IO dispatcher,
 * then tells listeners on the main thread and moves on to the next place until the queue is empty.
 * One instance, built on the application context, is shared through getOrCreate.
 */
package weather2

import android.annotation.SuppressLint
import android.content.Context
import android.text.format.DateUtils
import app.place.AppDatabase
import app.place.Place
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.TileOverlay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import weather.CurrentWeather
import java.io.IOException
import java.util.LinkedList
import java.util.Queue

/**
 * A WeatherReporter retrieves weather data for the Places given to it
 * (by calling requestWeather(Place place)). The data is fetched in the
 * background and delivered through Listener callbacks. Weather tile
 * overlays for a GoogleMap come from the same weather data source.
 **/
public class WeatherReporter
/**
 * Private, so getOrCreate is the only way to obtain a reporter.
 */
private constructor(private val context: Context)
{
    public interface Listener
    {
        public fun onWeatherUpdated(place: Place)
    }

    // Places waiting for a fetch, in request order.
    private val pendingPlaces: Queue<Place> = LinkedList<Place>()
    // Places whose fetch is under way; checked together with pendingPlaces so a duplicate request
    // is dropped.
    private val activePlaces: MutableSet<Place> = HashSet<Place>()
    private val weatherSource: WeatherDataSource = OpenWeatherProvider()
    private val listeners: MutableSet<Listener> = HashSet<Listener>()
    private val weatherStore = AppDatabase.getInstance(context)


    // Set when a fetch starts and cleared only when a finished fetch finds the queue empty;
    // requestWeather reads it to decide whether to start a chain.
    private var fetching = false
    private fun fetchPendingWeather()
    {
        // An empty queue returns here without changing fetching.
        val place: Place = pendingPlaces.poll() ?: return

        synchronized(activePlaces)
        {
            activePlaces.add(place)
        }

        fetching = true
        // The coroutine runs on Main, so listener calls and the step to the next place happen on
        // the main thread; only the fetch and the save move to IO.
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) {
                // A place without coordinates is neither fetched nor saved, but listeners are
                // still told and the chain continues.
                if (place.hasNoCoordinates()) return@withContext

                try {
                    weatherSource.fetchWeather(context, place)
                    // Saving happens only if fetchWeather returned normally; an IOException from
                    // either call is printed and the place is still reported to listeners.
                    weatherStore.updatePlace(place)
                }
                catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            synchronized(listeners)
            {
                for (listener: Listener in listeners)
                    // Listeners get the place whether or not its weather changed.
                    listener.onWeatherUpdated(place)
            }

            synchronized(activePlaces)
            {
                activePlaces.remove(place)
            }

            if (pendingPlaces.isEmpty()) {
                fetching = false
            }
            else {
                // Each finished fetch starts the next one, so this chain fetches one place at a
                // time.
                fetchPendingWeather()
            }
        }
    }

    public fun requestWeather(place: Place)
    {
        synchronized(pendingPlaces)
        {
            synchronized(activePlaces)
            {
                // E.g. requesting the same place twice before its fetch ends queues it once;
                // requesting it after the fetch finishes queues a new fetch.
                if (!activePlaces.contains(place) && !pendingPlaces.contains(place))
                    pendingPlaces.add(place)
            }
        }

        // While a chain is running, the new place is picked up when that chain next checks the
        // queue.
        if (!fetching)
            fetchPendingWeather()
    }

    public fun createTileOverlay(googleMap: GoogleMap): TileOverlay?
    {
        return weatherSource.createTileOverlay(googleMap)
    }

    public fun addListener(listener: Listener)
    {
        synchronized(listeners)
        {
            listeners.add(listener)
        }
    }

    public fun removeListener(listener: Listener)
    {
        synchronized(listeners)
        {
            listeners.remove(listener)
        }
    }

    companion object
    {
        @SuppressLint("StaticFieldLeak")
        private var instance: WeatherReporter? = null

        public fun getOrCreate(context: Context): WeatherReporter
        {
            // Holding the application context keeps an Activity from being retained; calls after
            // the first ignore their context argument.
            instance = instance ?: WeatherReporter(context.applicationContext)
            return instance!!
        }

        // Weather for a Place needs to be updated every hour
        public fun needsUpdate(place: Place): Boolean
        {
            // Missing weather counts as needing an update; otherwise updatedAt, set in
            // milliseconds by fetchWeather, must be more than one hour old, so exactly 60 minutes
            // does not qualify.
            val w: CurrentWeather? = place.weather

            // For example, weather updated 61 minutes ago needs an update.
            return w == null || (System.currentTimeMillis() - w.updatedAt) > DateUtils.HOUR_IN_MILLIS
        }
    }
}
