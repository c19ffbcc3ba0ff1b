/*
 * Lists the precipitation kinds a weather condition can bring, with one forecast icon for each.
 */
package weather

/** The kind of precipitation a weather condition brings, which picks its forecast icon. */
enum class WeatherPrecipitation {
    NONE,
    RAIN,
    RAIN_AND_SNOW,
    SNOW,
    RAIN_AND_THUNDER
}
