package com.weather.pangea.mapbox

import com.weather.pangea.core.Tile
import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.geography.MercatorProjection
import kotlin.math.floor
import kotlin.math.log2
import kotlin.math.roundToInt

/**
 * The camera side of a map viewport: its zoom and the bounds in view, and the tiles that cover
 * them.
 */
abstract class AbstractMapboxViewport {
    /** The zoom of the camera; the world is 256 pixels wide at zoom 0 (see [MercatorProjection]). */
    abstract val zoomLevel: Double

    /** The ground in view. */
    abstract val bounds: GeoBounds

    /**
     * The tiles, [tileSize] pixels wide and rows counted from the top, that cover the view at the
     * tile level that shows them at about their own size: a 512 tile is taken one level below the
     * map zoom. The level is rounded when [roundZoom] is set and floored otherwise, and kept at or
     * below [maxZoom]; below [minZoom] no tiles are given.
     */
    fun coveringTiles(tileSize: Int, minZoom: Int, maxZoom: Int, roundZoom: Boolean): List<Tile> {
        // Example: zoom 5.6 with 512-pixel tiles gives level 5.6 − log2(2) = 4.6. That is 5 when
        // rounded and 4 when floored.
        val level = zoomLevel - log2(tileSize / TILE_SIZE_AT_ZOOM)
        val zoom = (if (roundZoom) level.roundToInt() else floor(level).toInt()).coerceAtMost(maxZoom)
        // Negative levels give no tiles. Zoom 0.3 with 512 tiles gives −0.7, which becomes −1
        // either way.
        if (zoom < minZoom || zoom < 0) return emptyList()
        return MercatorProjection.calculateTiles(bounds, zoom, tileSize)
    }

    private companion object {
        const val TILE_SIZE_AT_ZOOM = 256.0
    }
}
