package com.weather.mapsdk.styler

import android.content.Context
import com.weather.pangea.data.Feature
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.mapbox.MapboxViewport
import com.weather.pangea.overlay.Overlay
import com.weather.pangea.overlay.TextMarker
import com.weather.pangea.visual.Color
import kotlin.math.roundToInt

/**
 * Writes each station's temperature (°F, as the data gives it, rounded) at its place, from blue
 * for freezing to red for hot; a station without a temperature shows nothing.
 */
class TWCMapSDKTempPlotsStyler(
    context: Context,
    mapboxViewport: MapboxViewport
) : TWCMapSDKDefaultStyler(context, mapboxViewport) {

    override fun stylePoint(feature: Feature, point: GeoPoint): Overlay? {
        // The value may come as a number or as text; anything else hides the station.
        val temperature = feature.number("temperature") ?: return null
        // 32 and below counts as freezing. The bounds 60 and 85 belong to the next band up.
        val color = when {
            temperature <= 32.0 -> 0xFF1E88E5
            temperature < 60.0 -> 0xFF43A047
            temperature < 85.0 -> 0xFFFB8C00
            else -> 0xFFE53935
        }
        // roundToInt rounds halves up: 72.5 shows as 73°, and -0.4 as 0°.
        return TextMarker(point, "${temperature.roundToInt()}°", Color(color.toInt()), 14.0)
    }
}
