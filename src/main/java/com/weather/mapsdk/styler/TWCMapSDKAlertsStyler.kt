package com.weather.mapsdk.styler

import com.weather.mapsdk.utils.xml.AlertStyle
import com.weather.pangea.data.Feature
import com.weather.pangea.geography.GeoPolygon
import com.weather.pangea.geography.MultiGeoPolygon
import com.weather.pangea.layer.feature.FeatureStyler
import com.weather.pangea.overlay.Overlay
import com.weather.pangea.overlay.Polygon
import com.weather.pangea.visual.Color
import com.weather.pangea.visual.LineStyle
import kotlin.math.roundToInt

/**
 * Fills each alert polygon with the first of the styles whose phenomena and significance match the
 * alert's properties; an alert that no style matches draws nothing.
 */
class TWCMapSDKAlertsStyler : FeatureStyler {

    /**
     * Empty until updateStyles is called, so until then every feature draws nothing.
     */
    private var styles: List<AlertStyle> = emptyList()

    /**
     * Replaces the styles, in the order they are tried. Features styled from now on use them.
     */
    fun updateStyles(styles: List<AlertStyle>) {
        // A copy, so later changes to the caller's list do not change what is drawn.
        this.styles = styles.toList()
    }

    override fun style(feature: Feature): List<Overlay> {
        // The first match wins. A feature missing either property matches no style, because a
        // style's values are never null.
        val style = styles.firstOrNull {
            it.phenomena == feature.properties["phenomena"] && it.significance == feature.properties["significance"]
        } ?: return emptyList()
        // Only polygon geometry is drawn; points and lines of a matched alert give nothing.
        val polygons = when (val geometry = feature.geometry) {
            is GeoPolygon -> listOf(geometry)
            is MultiGeoPolygon -> geometry.polygons
            else -> emptyList()
        }
        // A disabled fill or stroke is passed as null, so the polygon is drawn without it.
        val fill = if (style.fillEnabled) withOpacity(style.fillColor, style.fillOpacity) else null
        val outline = if (style.strokeEnabled) {
            LineStyle(withOpacity(style.strokeColor, style.strokeOpacity), style.strokeThickness)
        } else null
        return polygons.map { Polygon(it, fill, outline) }
    }

    /** The colour with its alpha set from [opacity] (0 to 1). */
    private fun withOpacity(color: Int, opacity: Double) =
        Color((color and 0x00FFFFFF) or ((opacity * 255).roundToInt() shl 24))
}
