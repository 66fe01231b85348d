package com.weather.pangea.map

import com.weather.pangea.geography.GeoBounds

/**
 * The part of the map in view: its [zoomLevel] and the [bounds] it shows.
 */
data class MapRegion(val zoomLevel: Double, val bounds: GeoBounds)
