package com.weather.mapsdk.enums

/**
 * Keys of the options the SDK holds once started.
 */
enum class TWCOptions {
    /** Holds a [com.weather.mapsdk.props.MapOptions]. */
    MapOptions
}
