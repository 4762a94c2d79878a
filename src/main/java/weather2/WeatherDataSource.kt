package weather2

import android.content.Context
import app.place.Place
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.TileOverlay

/**
 * A [WeatherDataSource] provides current weather data (via
 * [fetchWeather]) and weather tiles as an overlay on a
 * [com.google.android.gms.maps.GoogleMap] (via [createTileOverlay]).
 */
public interface WeatherDataSource
{
    // Returns nothing, so results have to be written onto the given place.
    public abstract suspend fun fetchWeather(context: Context, place: Place)
    public abstract fun createTileOverlay(googleMap: GoogleMap): TileOverlay?
}
