package com.weather.pangea.geography

/**
 * Mean radius of the earth, taken as a sphere.
 */
internal const val EARTH_RADIUS_METERS = 6_371_008.8

/**
 * The international mile, exact by definition: 1.0.toMiles() is 1609.344 meters.
 */
private const val METERS_PER_MILE = 1_609.344

private const val METERS_PER_KILOMETER = 1_000.0

/**
 * A length over the ground.
 */
data class Distance(val meters: Double)

/**
 * Reads this value as a number of statute miles.
 */
fun Double.toMiles(): Distance = Distance(this * METERS_PER_MILE)

fun fromKilometers(kilometers: Double): Distance = Distance(kilometers * METERS_PER_KILOMETER)
