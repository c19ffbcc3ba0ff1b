/*
 * Holds a latitude and longitude as floats, built directly or from a Location.
 */
package weather

import android.location.Location

class GeoPoint(val latitude: Float, val longitude: Float) {

    constructor(location: Location) : this(location.latitude.toFloat(), location.longitude.toFloat())
}
