/*
 * Fetches current weather for a Place from OpenWeatherMap's JSON API and supplies precipitation
 * map tiles for a GoogleMap. The companion builds both kinds of URL, taking the base address from
 * a system property when it is set. fetchWeather parses the response into a new CurrentWeather,
 * then stores it on the place and clears the place's forecasts. A JSONException is printed and
 * leaves the place unchanged. WeatherTileProvider is handed to the map by createTileOverlay, and
 * the map asks it for a URL for each tile.
 */
package weather2

import android.content.Context
import android.text.format.DateUtils
import app.place.Place
import app.util.HttpJsonClient
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.TileOverlay
import com.google.android.gms.maps.model.TileOverlayOptions
import com.google.android.gms.maps.model.UrlTileProvider
import org.json.JSONException
import weather.CurrentWeather
import java.net.MalformedURLException
import java.net.URL
import java.util.Date

public class OpenWeatherProvider : WeatherDataSource
{
    companion object UrlFactory
    {
        // The setting for the service's address: unset, each path goes to the service's own host; set
        // (e.g. -Dopenweather.url=http://127.0.0.1:8089), both go to that server, such as the
        // stand-in in stubs/weatherstub.
        const val BASE_URL_PROPERTY = "openweather.url"

        // The property is read on every call, so setting it later redirects the requests that
        // follow; serviceUrl is used only when the property is null.
        private fun baseUrl(serviceUrl: String): String = System.getProperty(BASE_URL_PROPERTY) ?: serviceUrl

        private fun buildCurrentWeatherUrl(p: Place): String
        {
            // Coordinates go in through %s, so they appear in their toString form, e.g. lat 52.5
            // and lon 13.4 give weather?lat=52.5&lon=13.4; units=metric makes temp and feels_like
            // arrive in Celsius.
            return String.format("%s/data/2.5/weather?lat=%s&lon=%s&appid=%s&units=metric", baseUrl("https://api.openweathermap.org"), p.latitude, p.longitude, "YOUR_OPENWEATHER_API_KEY")
        }

        private fun buildTileUrl(zoom: Int, x: Int, y: Int): String
        {
            // Zoom is the first path segment, e.g. zoom 3, x 4, y 2 gives
            // /map/precipitation/3/4/2.png.
            return String.format("%s/map/precipitation/%d/%d/%d.png?appid=%s", baseUrl("https://tile.openweathermap.org"), zoom, x, y, "YOUR_OPENWEATHER_API_KEY")
        }
    }


    // 256 by 256 is the tile size in pixels passed to UrlTileProvider.
    public class WeatherTileProvider : UrlTileProvider(256, 256)
    {
        override public fun getTileUrl(x: Int, y: Int, zoom: Int): URL
        {
            try
            {
                // The map supplies x, y, zoom but the builder takes zoom first, so the order is
                // rearranged here.
                return URL(OpenWeatherProvider.UrlFactory.buildTileUrl(zoom, x, y))
            }
            catch (e: MalformedURLException)
            {
                // The URL is built only from a fixed template, the base address and three integers,
                // so this error points to the template or the setting, not to input.
                throw AssertionError(e)
            }
        }
    }


    override suspend fun fetchWeather(context: Context, place: Place)
    {
        try {
            // Exceptions other than JSONException from this call or the parsing below are not
            // caught and reach the caller.
            val root = HttpJsonClient.instance.fetchJsonObject(OpenWeatherProvider.UrlFactory.buildCurrentWeatherUrl(place))
            val w = CurrentWeather()
            val main = root.getJSONObject("main")
            w.temperature = main.getDouble("temp").toFloat()
            w.feelsLike = main.getDouble("feels_like").toFloat()
            // Only the first entry of the weather array decides the condition.
            w.condition = toWeatherCondition(
                root.getJSONArray("weather")
                    .getJSONObject(0)
                    .getInt("id")
            )

            // sunrise and sunset are given in Unix seconds
            val sys = root.getJSONObject("sys")
            // Seconds times 1000 gives milliseconds, e.g. 1700000000 becomes 1700000000000, and
            // Date's hours and minutes are read in the device's default time zone.
            Date(sys.getLong("sunrise") * DateUtils.SECOND_IN_MILLIS).let {
                w.sunriseHour = it.hours
                w.sunriseMinute = it.minutes
            }

            Date(sys.getLong("sunset") * DateUtils.SECOND_IN_MILLIS).let {
                w.sunsetHour = it.hours
                w.sunsetMinute = it.minutes
            }

            w.summary = ""
            // dt is kept as the service sends it, while updatedAt is in milliseconds and is what
            // WeatherReporter.needsUpdate compares against.
            w.time = root.getLong("dt")
            w.updatedAt = System.currentTimeMillis()

            // The place is assigned only after every field has parsed, so a JSONException anywhere
            // above leaves its previous weather intact; forecasts are reset because this call
            // fills none.
            place.weather = w
            place.forecasts = mutableListOf()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    override public fun createTileOverlay(googleMap: GoogleMap): TileOverlay?
    {
        // Transparency 0.4 lets the base map show through the precipitation layer.
        return googleMap.addTileOverlay(TileOverlayOptions().tileProvider(WeatherTileProvider()).transparency(0.4f))
    }

    // Maps an OpenWeatherMap condition id to a Condition
    public fun toWeatherCondition(code: Int): CurrentWeather.Condition =
        when
        {
            // Exact ids are checked before the ranges; ids in no listed range, such as 400 or 900,
            // fall back to CLOUDY, while e.g. 502 maps to RAIN and 781 to FOGGY.
            code == 800 -> CurrentWeather.Condition.CLEAR
            code == 801 -> CurrentWeather.Condition.PARTLY_CLOUDY
            (code in 802..804) -> CurrentWeather.Condition.CLOUDY
            (code in 200..299) -> CurrentWeather.Condition.THUNDERSTORMS
            (code in 300..399) -> CurrentWeather.Condition.DRIZZLE
            (code in 500..599) -> CurrentWeather.Condition.RAIN
            (code in 600..699) -> CurrentWeather.Condition.SNOW
            (code in 700..799) -> CurrentWeather.Condition.FOGGY
            else -> CurrentWeather.Condition.CLOUDY
        }
}
