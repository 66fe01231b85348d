package com.weather.pangea.source

/**
 * Which zoom levels of a tiled source have data: the [pyramidLevels] that lie in [zoomRange], or
 * every level of the range when the list is empty. Any other zoom is served by the nearest level
 * below it; zooms past the range are served by the deepest level.
 */
class PyramidPolicy(pyramidLevels: List<Int>, val zoomRange: IntRange) {
    /**
     * Kept sorted so `lastOrNull` finds the highest level at or below a zoom.
     */
    private var levels: List<Int> = pyramidLevels.sorted()

    /**
     * Replaces the levels, returning true when they differ from the current ones.
     */
    fun changePolicy(newPolicy: List<Int>): Boolean {
        val sorted = newPolicy.sorted()
        // The order of the given list is ignored: [4, 2] equals [2, 4].
        if (sorted == levels) return false
        levels = sorted
        return true
    }

    /**
     * The level that serves [zoom], or null when no level at or below it can (e.g. a zoom below
     * the range).
     */
    fun calculateEffectiveZoomLevel(zoom: Int): Int? {
        if (zoom < zoomRange.first) return null
        val capped = zoom.coerceAtMost(zoomRange.last)
        if (levels.isEmpty()) return capped
        // Levels outside the range are ignored. With levels [2, 5, 8] and range 0..12: zoom 7
        // gives 5, zoom 15 is capped to 12 and gives 8, and zoom 1 gives null.
        return levels.lastOrNull { it in zoomRange && it <= capped }
    }
}
