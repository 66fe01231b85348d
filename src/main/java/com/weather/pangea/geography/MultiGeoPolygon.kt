/*
 * Groups one or more polygons into a single geometry, with value equality over the polygon list
 * and bounds computed lazily from each polygon's first line.
 */
package com.weather.pangea.geography

/**
 * A Geometry composed of a group of non-contiguous GeoPolygons
 */
public class MultiGeoPolygon(
    public val polygons: List<GeoPolygon>
) : Geometry {

    init {
        // An empty list throws IllegalArgumentException here, so bounds always has at least one
        // polygon to read from.
        require(polygons.isNotEmpty()) { "Polygons must contain at least one polygon" }
    }

    /**
     * Only the points of each polygon's first line count, with normalize = false passing
     * coordinates through unchanged. The result is computed once, on first access.
     */
    override val bounds: GeoBounds by lazy {
        geoBoundsFromPoints(
            geoPoints = polygons.map { it.lines.first() }.flatMap { it.points },
            normalize = false
        )
    }

    /**
     * Returns a new instance built from each polygon's own adjusted copy, in the same order.
     */
    public fun adjustedForAntimeridian(): MultiGeoPolygon {
        return MultiGeoPolygon(
            polygons.map { it.adjustedForAntimeridian() }
        )
    }

    public override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MultiGeoPolygon) return false

        if (polygons != other.polygons) return false

        return true
    }

    public override fun hashCode(): Int {
        return polygons.hashCode()
    }

    public override fun toString(): String {
        return "MultiGeoPolygon(polygons=$polygons)"
    }
}
