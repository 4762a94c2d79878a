/*
 * Holds one mutable forecast point: time, condition, temperature, wind speed and text.
 */
package weather

class ForecastEntry {
    var timestamp: Long = 0
    var condition: CurrentWeather.Condition? = null // weather condition
    var temperature = 0f
    var windSpeed = 0f

    var summary: String? = null // text description
}
