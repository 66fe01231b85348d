package com.weather.mapsdk.styler

import android.content.Context
import com.weather.mapsdk.R
import com.weather.pangea.data.Feature
import com.weather.pangea.geography.GeoLine
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.mapbox.MapboxViewport
import com.weather.pangea.overlay.Overlay
import com.weather.pangea.overlay.Polyline
import com.weather.pangea.visual.Color
import com.weather.pangea.visual.LineStyle

/**
 * Marks each storm cell with the cell icon (added to the map's images once, when the styler is
 * made) and draws a cell's forecast track, given as a line, dashed.
 */
class TWCMapSDKStormCellsStyler(
    context: Context,
    mapboxViewport: MapboxViewport
) : TWCMapSDKDefaultStyler(context, mapboxViewport) {

    init {
        // This runs before any feature is styled, so every marker finds its icon. Each new styler
        // adds the image again.
        registerImage(ICON_ID, R.drawable.storm_cell)
    }

    override fun stylePoint(feature: Feature, point: GeoPoint): Overlay =
        iconMarker(point, ICON_ID)

    /**
     * Every line of a feature is drawn as a track; polygons draw nothing.
     */
    override fun styleLine(feature: Feature, line: GeoLine): Overlay = Polyline(line, TRACK)

    private companion object {
        const val ICON_ID = "TWCMapSDKStormCellIcon"
        // The dash array alternates dash and gap lengths of 4 and 2.
        val TRACK = LineStyle(Color(0xFFDC143C.toInt()), 2, dashArray = listOf(4, 2))
    }
}
