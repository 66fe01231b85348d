/*
 * Groups one or more GeoLines into a single Geometry whose bounds cover every member point.
 * Equality and hashing come from the ordered list of lines, so the same lines in a different order
 * are not equal.
 */
package com.weather.pangea.geography

class MultiGeoLine(val lines: List<GeoLine>) : Geometry {

    init {
        require(lines.isNotEmpty()) { "lines must contain at least one line" }
    }

    /**
     * Computed once, on first access, from the points of every line using raw longitudes, so no
     * antimeridian handling applies here.
     */
    override val bounds: GeoBounds by lazy {
        geoBoundsFromPoints(lines.flatMap(GeoLine::points), normalize = false)
    }

    /**
     * All longitude values are nudged to account for crossing the antimeridian so they become
     * contiguous.
     */
    fun adjustedForAntimeridian(): MultiGeoLine = MultiGeoLine(lines.map(GeoLine::adjustedForAntimeridian))

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MultiGeoLine) return false

        if (lines != other.lines) return false

        return true
    }

    override fun hashCode(): Int = lines.hashCode()

    override fun toString(): String = "MultiGeoLine(lines=$lines)"
}
