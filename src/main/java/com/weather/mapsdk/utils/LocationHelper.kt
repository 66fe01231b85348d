package com.weather.mapsdk.utils

/**
 * Bounds are inclusive, so the poles and ±180 longitude pass.
 */
object LocationHelper {
    /**
     * True when [lat] is within [-90, 90] and [long] within [-180, 180]; NaN is never valid.
     */
    fun isValidLatLong(lat: Double, long: Double): Boolean =
        lat in -90.0..90.0 && long in -180.0..180.0
}
