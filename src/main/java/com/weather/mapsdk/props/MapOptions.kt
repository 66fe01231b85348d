package com.weather.mapsdk.props

import com.weather.pangea.source.DEFAULT_SUN_BASE_URL

/**
 * What the app gives the SDK at start.
 *
 * @param sunApiKey the key of the weather data service; layers cannot be added without it
 * @param sunProductSet the product set raster layers load from
 * @param sunBaseUrl the address of the weather data service (scheme and host, no trailing slash),
 * the production service by default
 */
class MapOptions(
    var sunApiKey: String? = null,
    var sunProductSet: String? = null,
    var sunBaseUrl: String = DEFAULT_SUN_BASE_URL
)
