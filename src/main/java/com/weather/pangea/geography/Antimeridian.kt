package com.weather.pangea.geography

import kotlin.math.round

/**
 * Shifts each point after the first by whole turns of 360 degrees so it lies within 180 degrees
 * of the longitude before it: a path from 170 to -170 becomes 170 to 190. Latitudes are kept.
 */
fun List<GeoPoint>.adjustForAntimeridian(): List<GeoPoint> {
    // An empty list comes back unchanged, and the first point is never moved.
    var previous = firstOrNull()?.longitude ?: return this
    return mapIndexed { index, point ->
        if (index == 0) return@mapIndexed point
        // From 170, a point at -170: (-340 / 360) rounds to -1, giving 190. A difference of
        // exactly ±180 rounds to zero and is kept.
        val longitude = point.longitude - 360.0 * round((point.longitude - previous) / 360.0)
        previous = longitude
        if (longitude == point.longitude) point else point.copy(longitude = longitude)
    }
}
