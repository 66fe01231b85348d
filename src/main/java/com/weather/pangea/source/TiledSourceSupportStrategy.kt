package com.weather.pangea.source

import com.weather.pangea.data.DataTile

/**
 * What a tiled source does that [TiledSourceSupport] can't do for it: load one tile.
 */
internal interface TiledSourceSupportStrategy {
    /**
     * Loads [tile], returning it with its data (state LOADED) or marked FAILED.
     */
    suspend fun downloadTile(tile: DataTile): DataTile
}
