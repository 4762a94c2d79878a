package app.util

import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Blocking HTTP GET of JSON documents; callers run it off the main thread.
 */
class HttpJsonClient private constructor() {

    /**
     * Throws IOException when the host can't be reached or the status is not 2xx, and
     * JSONException when the body is not a JSON object.
     */
    fun fetchJsonObject(url: String): JSONObject {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.setRequestProperty("Accept", "application/json")

            val status = connection.responseCode
            if (status !in 200..299) {
                throw IOException("HTTP $status for $url")
            }
            val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            return JSONObject(body)
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        private const val TIMEOUT_MS = 15000

        val instance = HttpJsonClient()
    }
}
