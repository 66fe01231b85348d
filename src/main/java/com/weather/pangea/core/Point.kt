/*
 * A 2D point; its squared distance from (0,0) to (3,4) is 25, found without a square root.
 */
package com.weather.pangea.core

data class Point(val x: Double, val y: Double) {
    fun distanceSquared2D(other: Point): Double {
        val dx = x - other.x
        val dy = y - other.y
        return dx * dx + dy * dy
    }
}
