package com.weather.mapsdk.styler

import android.content.Context
import com.weather.pangea.data.Feature
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.mapbox.MapboxViewport
import com.weather.pangea.overlay.CircleMarker
import com.weather.pangea.overlay.Overlay
import com.weather.pangea.visual.Color
import com.weather.pangea.visual.LineStyle

/**
 * Draws each earthquake as a circle that grows and turns from yellow to red with its magnitude.
 */
class TWCMapSDKEarthquakeStyler(
    context: Context,
    mapboxViewport: MapboxViewport
) : TWCMapSDKDefaultStyler(context, mapboxViewport) {

    override fun stylePoint(feature: Feature, point: GeoPoint): Overlay {
        // A quake without a magnitude is drawn as the smallest one.
        val magnitude = (feature.number("magnitude") ?: 0.0).coerceAtLeast(0.0)
        // The colour steps at magnitudes 3, 5 and 7; a value on a bound falls in the higher band.
        val color = when {
            magnitude < 3.0 -> 0xFFFFEB3B
            magnitude < 5.0 -> 0xFFFF9800
            magnitude < 7.0 -> 0xFFF44336
            else -> 0xFF8B0000
        }
        // The radius is 4 plus 2 per unit of magnitude: 0 gives 4, and 5.5 gives 15. toInt keeps
        // the ARGB bits of the Long literal.
        return CircleMarker(point, 4.0 + 2.0 * magnitude, Color(color.toInt()), OUTLINE)
    }

    private companion object {
        /**
         * One outline is shared by every quake.
         */
        val OUTLINE = LineStyle(Color(0xFF000000.toInt()), 1)
    }
}
