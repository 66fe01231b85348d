package com.weather.pangea.overlay

import com.weather.pangea.geography.GeoLine
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.geography.GeoPolygon
import com.weather.pangea.visual.Color
import com.weather.pangea.visual.LineStyle

/**
 * A [line] drawn with [style].
 */
class Polyline(line: GeoLine, style: LineStyle) : Overlay() {
    /**
     * Assigning a different line or style fires changed and redraws the polyline.
     */
    var line: GeoLine by drawn(line)
    var style: LineStyle by drawn(style)
}

/**
 * A [polygon] filled with [fillColor] and edged with [outline]; either may be left out.
 */
class Polygon(polygon: GeoPolygon, fillColor: Color?, outline: LineStyle?) : Overlay() {
    /**
     * Replacing the polygon, fill or outline fires changed. Setting fill or outline to null leaves
     * that part undrawn.
     */
    var polygon: GeoPolygon by drawn(polygon)
    var fillColor: Color? by drawn(fillColor)
    var outline: LineStyle? by drawn(outline)
}

/**
 * A circle [radius] screen pixels wide around [position], so it keeps its size at every zoom.
 */
class CircleMarker(
    position: GeoPoint,
    radius: Double,
    fillColor: Color,
    outline: LineStyle? = null
) : Overlay() {
    var position: GeoPoint by drawn(position)
    /**
     * The radius is in screen pixels, so it is independent of zoom.
     */
    var radius: Double by drawn(radius)
    var fillColor: Color by drawn(fillColor)
    var outline: LineStyle? by drawn(outline)
}

/**
 * [text] centered on [position], [size] screen pixels high.
 */
class TextMarker(position: GeoPoint, text: String, color: Color, size: Double = 12.0) : Overlay() {
    var position: GeoPoint by drawn(position)
    var text: String by drawn(text)
    var color: Color by drawn(color)
    /**
     * The size is in screen pixels. Setting it to a new value fires changed like every other
     * property here.
     */
    var size: Double by drawn(size)
}
