@file:JvmName("GeoBoundsKt")

package com.weather.pangea.geography

import kotlin.math.max
import kotlin.math.min

/**
 * Generates the minimum geographical boundary for the given list of [GeoPoint]s.
 *
 * @see normalizedGeoBoundsFrom
 */
fun geoBoundsFromPoints(geoPoints: List<GeoPoint>, normalize: Boolean): GeoBounds {
    // Empty input has no extent and would make first() and maxBy fail further on.
    require(geoPoints.isNotEmpty()) { "Cannot create bounds without any points" }
    return when {
        normalize -> geoBoundsFromNormalizedPoints(geoPoints)
        else -> geoBoundsFromNonNormalizedPoints(geoPoints)
    }
}

/**
 * Generates a normalized geographical boundary from a starting and ending point.
 *
 * @see geoBoundsFromPoints
 * @see GeoBounds.normalized
 */
fun normalizedGeoBoundsFrom(west: Double, south: Double, east: Double, north: Double): GeoBounds {
    var normalizedEast = GeoPoint.normalizeLongitude(east)
    var normalizedWest = GeoPoint.normalizeLongitude(west)

    // Wrapped input is unwrapped so west never exceeds east, keeping the larger span inside [-180,
    // 180] where possible.
    if (normalizedEast < normalizedWest) {
        if ((180.0 - normalizedWest) >= (normalizedEast - -180.0)) {
            normalizedEast += 360.0
        } else {
            normalizedWest -= 360.0
        }
    }

    return GeoBounds(west = normalizedWest, south = south, east = normalizedEast, north = north)
}

private fun geoBoundsFromNormalizedPoints(geoPoints: Iterable<GeoPoint>): GeoBounds {

    // Eastward distance in degrees from to to from, in [0, 360); for from 170, to -170 it is 340.
    fun difference(from: Double, to: Double): Double = (from - to + 360.0) % 360.0
    fun reverseDifference(from: Double, to: Double) = (to - from + 360.0) % 360.0
    fun isLongitudeInside(longitude: Double, east: Double, west: Double): Boolean {
        return if (east - west < 0) {
            // A range with east below west wraps the antimeridian, so a longitude is inside when
            // at or beyond either end.
            !(longitude > east) || !(longitude < west)
        } else {
            longitude in west..east
        }
    }

    val point = geoPoints.first()
    var north = point.latitude
    var south = point.latitude
    var east = point.normalizeLongitude()
    var west = east

    geoPoints.drop(1).forEach { p ->
        north = max(north, p.latitude)
        south = min(south, p.latitude)

        // 180 and -180 are the same meridian; folding to -180 stops one point being counted as two
        // distinct extremes.
        val lon = p.normalizeLongitude().let { if (it == 180.0) -180.0 else it }

        if (!isLongitudeInside(lon, east = east, west = west)) {
            // The edge that needs the shorter move to reach the point is extended, so points near
            // the antimeridian grow the box across it rather than around the globe.
            if (difference(from = west, to = lon) < reverseDifference(from = east, to = lon)) {
                west = lon
            } else {
                east = lon
            }
        }
    }

    // Adjust if you can directly calculate from west to east
    if (east < west) {
        // West may have been moved past east; adding 360 restores west <= east before the
        // constructor checks it.
        east += 360.0
    }

    return GeoBounds(
        west = west,
        south = south,
        east = east,
        north = north
    ).normalized()
}

private fun geoBoundsFromNonNormalizedPoints(geoPoints: Iterable<GeoPoint>): GeoBounds {
    // Raw min and max, so points at 179 and -179 yield a box spanning almost the whole globe.
    val north = geoPoints.maxBy { it.latitude }.latitude
    val south = geoPoints.minBy { it.latitude }.latitude
    val east = geoPoints.maxBy { it.longitude }.longitude
    val west = geoPoints.minBy { it.longitude }.longitude
    return GeoBounds(west, south, east, north)
}
