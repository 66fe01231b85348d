package com.weather.pangea.geography

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin

/**
 * The area within [radius] of [center] on a spherical earth.
 */
data class GeoCircle(val center: GeoPoint, val radius: Distance) : Geometry {

    /**
     * A circle that reaches a pole spans every longitude. Otherwise the box is not normalized, so
     * near the antimeridian west or east lies past ±180.
     */
    override val bounds: GeoBounds by lazy {
        // Arc length over radius gives the angle: about 111,195 meters is one degree.
        val angularRadius = Math.toDegrees(radius.meters / EARTH_RADIUS_METERS)
        val north = center.latitude + angularRadius
        val south = center.latitude - angularRadius
        // A circle holding a pole covers every longitude near it, so the box spans the whole
        // world.
        if (north >= 90.0 || south <= -90.0) {
            GeoBounds(west = -180.0, south = south.coerceAtLeast(-90.0), east = 180.0, north = north.coerceAtMost(90.0))
        } else {
            // Widest longitude reached, at the points where meridians touch the circle.
            val longitudeRadius = Math.toDegrees(
                asin(sin(Math.toRadians(angularRadius)) / cos(Math.toRadians(center.latitude)))
            )
            GeoBounds(
                west = center.longitude - longitudeRadius,
                south = south,
                east = center.longitude + longitudeRadius,
                north = north
            )
        }
    }
}
