/*
 * Groups one or more GeoPoints into a Geometry, comparing and hashing by the ordered point list.
 */
package com.weather.pangea.geography

class MultiGeoPoint(val points: List<GeoPoint>) : Geometry {

    init {
        require(points.isNotEmpty()) { "points must contain at least one point" }
    }

    /**
     * Built lazily from raw longitudes; the non-empty check in init guarantees the precondition of
     * geoBoundsFromPoints.
     */
    override val bounds: GeoBounds by lazy { geoBoundsFromPoints(points, normalize = false) }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MultiGeoPoint) return false

        if (points != other.points) return false

        return true
    }

    override fun hashCode(): Int = points.hashCode()

    override fun toString(): String = "MultiGeoPoint(points=$points)"
}
