package com.weather.mapsdk.styler

import android.content.Context
import com.weather.pangea.data.Feature
import com.weather.pangea.geography.GeoLine
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.mapbox.MapboxViewport
import com.weather.pangea.overlay.CircleMarker
import com.weather.pangea.overlay.Overlay
import com.weather.pangea.overlay.Polyline
import com.weather.pangea.visual.Color
import com.weather.pangea.visual.LineStyle

/**
 * Draws the storms' tracks as lines and their positions as dots on them. Features of the test feed
 * ([isTestFeed]) are drawn in another colour, so they are not taken for the real tracks.
 */
class TWCMapSDKTropicalTracksStyler(
    context: Context,
    mapboxViewport: MapboxViewport,
    private val isTestFeed: Boolean = false
) : TWCMapSDKDefaultStyler(context, mapboxViewport) {

    /**
     * Chosen once, when the styler is made, so test and real feeds need separate stylers.
     */
    private val color = Color((if (isTestFeed) 0xFF8E24AA else 0xFF212121).toInt())

    /**
     * Every point gets the same dot of radius 5 in the track colour, ringed in white.
     */
    override fun stylePoint(feature: Feature, point: GeoPoint): Overlay =
        CircleMarker(point, 5.0, color, LineStyle(Color(0xFFFFFFFF.toInt()), 1))

    override fun styleLine(feature: Feature, line: GeoLine): Overlay = Polyline(line, LineStyle(color, 2))
}
