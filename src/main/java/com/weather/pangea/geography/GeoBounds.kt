/*
 * Holds a latitude/longitude box that is checked when it is built, and tests containment and
 * intersection on either raw or normalized longitudes. Normalized tests go through
 * calculateNormalizedLongitudeRanges, which turns the west–east span into one or more ranges, so a
 * box crossing the antimeridian is split in two. normalized() rewrites a crossing box so that west
 * stays numerically below east.
 */
package com.weather.pangea.geography

import com.weather.pangea.core.DoubleRange
import com.weather.pangea.core.intersects

data class GeoBounds(
    val west: Double,
    val south: Double,
    val east: Double,
    val north: Double
) : Geometry {

    /**
     * Inverted boxes are rejected, so a box crossing the antimeridian must be stored with east
     * numerically above west, for example by shifting one edge by 360 as normalized() does.
     */
    init {
        require(north in GeoPoint.LATITUDE_RANGE) { "Invalid north, $north, value must be within [-90.0, 90.0]" }
        require(south in GeoPoint.LATITUDE_RANGE) { "Invalid south, $south, value must be within [-90.0, 90.0]" }
        require(west in GeoPoint.VALID_LONGITUDE_RANGE) {
            "Invalid west, $west, value must be within [${GeoPoint.VALID_LONGITUDE_RANGE.start}, ${GeoPoint.VALID_LONGITUDE_RANGE.endInclusive}]"
        }
        require(east in GeoPoint.VALID_LONGITUDE_RANGE) {
            "Invalid east, $east, value must be within [${GeoPoint.VALID_LONGITUDE_RANGE.start}, ${GeoPoint.VALID_LONGITUDE_RANGE.endInclusive}]"
        }
        require(south <= north) { "North, $north, must be greater than or equal to south, $south." }
        require(west <= east) { "East, $east, must be greater than or equal to west, $west." }
    }

    override val bounds: GeoBounds
        get() = this

    /**
     * Takes the plain midpoint of the stored edges, so a box stored as west 170, east 190 has
     * center longitude 180.
     */
    val center: GeoPoint
        get() = GeoPoint(longitude = (east + west) / 2, latitude = (north + south) / 2)

    val northEast: GeoPoint
        get() = GeoPoint(longitude = east, latitude = north)

    val southEast: GeoPoint
        get() = GeoPoint(longitude = east, latitude = south)

    val southWest: GeoPoint
        get() = GeoPoint(longitude = west, latitude = south)

    /**
     * Latitude is always checked against south..north directly; only longitude is normalized when
     * asked, and it may then match any of the ranges built for this box.
     */
    fun contains(point: GeoPoint, normalizeLongitude: Boolean): Boolean =
        point.latitude in south..north && (if (normalizeLongitude) {
            val normalizedLongitude = point.normalizeLongitude()
            calculateNormalizedLongitudeRanges().any { normalizedLongitude in it }
        } else {
            point.longitude in west..east
        })

    private fun calculateNormalizedLongitudeRanges(): List<DoubleRange> = when {
        isFullCircle() -> listOf(GeoPoint.LONGITUDE_RANGE)
        else -> {
            val normalizedWest = GeoPoint.normalizeLongitude(west)
            val normalizedEast = GeoPoint.normalizeLongitude(east)

            // Normalized east below normalized west means the box crosses the antimeridian; for
            // example 170 and -170 become the ranges [-180, -170] and [170, 180].
            if (normalizedEast < normalizedWest) {
                listOf(DoubleRange(-180.0, normalizedEast), DoubleRange(normalizedWest, 180.0))
            } else {
                buildList {
                    add(DoubleRange(normalizedWest, normalizedEast))

                    // An edge on -180 also gets the single point 180 (and the reverse below), so a
                    // point normalized to the other side of the antimeridian still matches.
                    if (normalizedWest == -180.0) { // -180 == 180
                        add(DoubleRange(180.0, 180.0))
                    }

                    if (normalizedEast == 180.0) { // 180 == -180
                        add(DoubleRange(-180.0, -180.0))
                    }
                }
            }
        }
    }

    /**
     * A span of 360 or more, such as west -180 and east 180, covers every longitude, so normalized
     * tests use the whole longitude range.
     */
    fun isFullCircle(): Boolean = (east - west) >= 360.0

    /**
     * Determines if [bounds] intersects this bounds without normalizing longitudes.
     */
    fun intersects(bounds: GeoBounds): Boolean = this.intersects(bounds, false)

    /**
     * Determines if [bounds] intersects this bounds.  If [adjustToCenter] is `true` the longitude
     * ranges of both bounds are normalized before they are compared.
     */
    fun intersects(bounds: GeoBounds, adjustToCenter: Boolean): Boolean = when {
        // Boxes that are disjoint in latitude are rejected before any longitude ranges are built;
        // edges that only touch still count as intersecting.
        north < bounds.south -> false
        south > bounds.north -> false
        else -> {
            val (sourceLongitudeRanges, boundsLongitudeRanges) = calculateLongitudeRanges(bounds, adjustToCenter)
            sourceLongitudeRanges.any { source ->
                boundsLongitudeRanges.any { b -> source intersects b }
            }
        }
    }

    fun normalized(): GeoBounds = when {
        isFullCircle() -> copy(west = -180.0, east = 180.0)
        else -> {
            var east = GeoPoint.normalizeLongitude(east)
            var west = GeoPoint.normalizeLongitude(west)

            if (east < west) {
                // With west 170 and east -170 both sides are 10, the tie goes to east, and the box
                // becomes 170..190; with west 175 and east -100, 5 is below 80, so west becomes
                // -185.
                if ((180.0 - west) >= (east - -180.0)) {
                    east += 360.0
                } else {
                    west -= 360.0
                }
            }

            if (this.east != east) copy(west = west, east = east) else this
        }
    }

    /**
     * With the flag set, both boxes become lists of normalized ranges, so a crossing box can match
     * through either half; otherwise each box is a single raw west..east range.
     */
    private fun calculateLongitudeRanges(bounds: GeoBounds, baseOnSourceCenter: Boolean): Pair<List<DoubleRange>, List<DoubleRange>> =
        if (baseOnSourceCenter) calculateNormalizedLongitudeRanges() to bounds.calculateNormalizedLongitudeRanges()
        else listOf(DoubleRange(west, east)) to listOf(DoubleRange(bounds.west, bounds.east))

    companion object {
        // Exposed as a static field for Java callers; it spans -180..180, so isFullCircle() is
        // true for it.
        @JvmField
        val WORLD = GeoBounds(
            west = -180.0,
            south = -90.0,
            east = 180.0,
            north = 90.0
        )
    }
}
