package com.weather.mapsdk.enums

/**
 * Which frames a raster layer's animation plays when it has both observed and future frames:
 * the observed ones, the future ones, or both in a row.
 */
enum class TWCMapSDKAnimationMode {
    /**
     * TWCMapView treats a null mode as COMBINED.
     */
    PAST,
    FUTURE,
    COMBINED
}
