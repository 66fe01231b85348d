package com.weather.pangea.geography

class GeoLine(val points: List<GeoPoint>) : Geometry {

    init {
        // A single point has no length; bounds and closedness both rely on distinct first and last
        // entries.
        require(points.size > 1) { "A GeoLine must have at least two points" }
    }

    /**
     * Computed once on first use; points are not normalized, so lines crossing ±180 get wide
     * bounds.
     */
    override val bounds: GeoBounds by lazy { geoBoundsFromPoints(points, normalize = false) }

    /**
     * Returns true if the line is closed, where closed means the first and last point are the same
     */
    fun isClosed(): Boolean = points.first() == points.last()

    /**
     * All longitude values are nudged to account for crossing the antimeridian so they become
     * contiguous.
     */
    fun adjustedForAntimeridian(): GeoLine = GeoLine(points.adjustForAntimeridian())

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GeoLine) return false

        // Equality depends on point order, so the same path traced in reverse is not equal.
        if (points != other.points) return false

        return true
    }

    override fun hashCode(): Int = points.hashCode()

    override fun toString(): String = "GeoLine(points=$points)"
}
