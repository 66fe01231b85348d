package com.weather.pangea.source.raster

import com.weather.pangea.data.DataTile
import com.weather.pangea.source.FetchProgress
import com.weather.pangea.source.Source
import com.weather.pangea.source.Tileset
import kotlinx.datetime.Instant

/**
 * A source of raster tiles.
 */
abstract class RasterSource(id: String) : Source(id) {
    /**
     * Fetches [tiles]. The progress's result is a `List<DataTile?>`, one entry per tile in order
     * (null while nothing is loaded for it), and [callback] gets the progress again as tiles
     * arrive. Null means the fetch equals the one [RasterFetchOptions.previous] came from.
     */
    abstract fun fetch(
        tiles: List<DataTile>,
        options: RasterFetchOptions,
        callback: (FetchProgress) -> Unit
    ): FetchProgress?

    /**
     * The tiling of the source and the data time of the current sequence closest to [time], or
     * null while no such time is loaded.
     */
    abstract fun findTileset(time: Instant): Tileset?
}

/**
 * @param blend shows loaded lower-zoom tiles while a tile loads (ignored when preloading)
 * @param preload only fills the cache; the result stays empty
 * @param previous the token of the fetch this one replaces
 */
class RasterFetchOptions(val blend: Boolean, val preload: Boolean, val previous: Any?)
