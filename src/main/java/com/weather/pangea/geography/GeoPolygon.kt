package com.weather.pangea.geography

class GeoPolygon(
    /**
     * A list of [GeoLine]s which define the [GeoPolygon].  The first [GeoLine] defines the geographical boundary.
     * Each [GeoLine] must be closed.
     */
    val lines: List<GeoLine>
) : Geometry {
    init {
        // Each line is checked for a size of at least 4 before closedness, since a triangle needs
        // its first point repeated.
        require(lines.isNotEmpty()) { "GeoPolygon requires at least on GeoLine" }
        lines.forEach {
            // Polygons must be at least triangle plus one copy of the first point (the 4th point) to validate
            // a single point, two points, or three points does not make a polygon.
            require(it.points.size >= 4) { "GeoPolygon must be made for lines with at least 4 point, $lines" }
        }
        lines.forEach {
            require(it.isClosed()) { "GeoPolygon must be made from closed GeoLines.  $lines" }
        }
    }

    /**
     * Only the outer ring sets bounds; inner lines lie within it.
     */
    override val bounds: GeoBounds by lazy { lines.first().bounds }

    fun adjustedForAntimeridian(): GeoPolygon {
        val newLines = lines.map {
            // The closing duplicate is removed before adjusting so it is not shifted separately,
            // then re-added from the adjusted first point to keep the ring closed.
            val newPoints = it.points.dropLast(1).adjustForAntimeridian()
            GeoLine(newPoints + newPoints.first())
        }
        return GeoPolygon(newLines)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GeoPolygon) return false

        if (lines != other.lines) return false

        return true
    }

    override fun hashCode(): Int = lines.hashCode()

    override fun toString(): String = "GeoPolygon(lines=$lines)"
}
