package com.weather.pangea.core

/**
 * A screen-space box with y growing upward: [top] is the larger y and [bottom] the smaller one.
 * Edges count as inside.
 */
data class Bounds(val left: Double, val top: Double, val right: Double, val bottom: Double) {
    /**
     * Both edges are inclusive. A box with left > right or bottom > top contains nothing.
     */
    fun contains(point: Point): Boolean =
        point.x in left..right && point.y in bottom..top

    /**
     * Boxes that only share an edge still intersect.
     */
    fun intersects(other: Bounds): Boolean =
        left <= other.right && other.left <= right && bottom <= other.top && other.bottom <= top

    /**
     * The four quadrants: top-left, top-right, bottom-left, bottom-right.
     */
    fun splitIntoQuads(): List<Bounds> {
        // The quads share their middle edges, so a point on a midline lies in two or four of them.
        // For example, (0, 10, 10, 0) splits at x = 5 and y = 5.
        val midX = (left + right) / 2
        val midY = (top + bottom) / 2
        return listOf(
            Bounds(left, top, midX, midY),
            Bounds(midX, top, right, midY),
            Bounds(left, midY, midX, bottom),
            Bounds(midX, midY, right, bottom)
        )
    }
}
