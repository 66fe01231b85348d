package com.weather.pangea.geography

import com.weather.pangea.core.DoubleRange
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * A point on the globe. Longitude comes first and is kept as given, so it may lie past ±180;
 * latitude must be within [-90, 90].
 */
data class GeoPoint(val longitude: Double, val latitude: Double) : Geometry {

    init {
        // Only latitude is checked; any longitude, even past ±180, is accepted.
        require(latitude in LATITUDE_RANGE) { "Invalid latitude, $latitude, value must be within [-90.0, 90.0]" }
    }

    /**
     * A zero-size box at the point itself.
     */
    override val bounds: GeoBounds
        get() = GeoBounds(west = longitude, south = latitude, east = longitude, north = latitude)

    /**
     * The longitude wrapped into [-180, 180]; see [GeoPoint.Companion.normalizeLongitude].
     */
    fun normalizeLongitude(): Double = normalizeLongitude(longitude)

    /**
     * The point reached by going [distance] along a great circle from here, starting at [bearing]
     * degrees clockwise from north (0 is north, 90 east). The result's longitude is normalized.
     */
    fun calculateDestination(bearing: Double, distance: Distance): GeoPoint {
        val angularDistance = distance.meters / EARTH_RADIUS_METERS
        val bearingRadians = Math.toRadians(bearing)
        val startLatitude = Math.toRadians(latitude)
        // Spherical great-circle destination, with the angular distance in radians.
        val endLatitude = asin(
            sin(startLatitude) * cos(angularDistance) +
                cos(startLatitude) * sin(angularDistance) * cos(bearingRadians)
        )
        // Can leave [-π, π]; it is normalized below.
        val endLongitude = Math.toRadians(longitude) + atan2(
            sin(bearingRadians) * sin(angularDistance) * cos(startLatitude),
            cos(angularDistance) - sin(startLatitude) * sin(endLatitude)
        )
        // The clamp keeps rounding in toDegrees from pushing the latitude past the range init
        // requires.
        return GeoPoint(
            longitude = normalizeLongitude(Math.toDegrees(endLongitude)),
            latitude = Math.toDegrees(endLatitude).coerceIn(-90.0, 90.0)
        )
    }

    companion object {
        /**
         * Exposed as static fields to Java callers.
         */
        @JvmField
        val LATITUDE_RANGE = DoubleRange(-90.0, 90.0)

        /**
         * Closed at both ends, so normalizeLongitude returns ±180 unchanged. Outside values wrap:
         * -190 becomes 170, with the second % 360 lifting Kotlin's negative remainder. 540 becomes
         * -180.
         */
        @JvmField
        val LONGITUDE_RANGE = DoubleRange(-180.0, 180.0)

        /**
         * Longitudes a [GeoBounds] may hold: one full turn past either side of ±180, enough for a
         * box that crosses the antimeridian to keep west <= east.
         */
        @JvmField
        val VALID_LONGITUDE_RANGE = DoubleRange(-540.0, 540.0)

        /**
         * Wraps [longitude] into [-180, 180]. Values already inside are returned as they are, so
         * both -180 and 180 can come back; 190 becomes -170.
         */
        @JvmStatic
        fun normalizeLongitude(longitude: Double): Double =
            if (longitude in LONGITUDE_RANGE) longitude
            else ((longitude + 180.0) % 360.0 + 360.0) % 360.0 - 180.0
    }
}
