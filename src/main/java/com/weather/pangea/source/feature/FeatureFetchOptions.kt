package com.weather.pangea.source.feature

import com.weather.pangea.core.Size
import com.weather.pangea.data.DataTile
import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.geography.TileScheme

/**
 * How a [FeatureSource] fetch is made.
 *
 * @param tileProvider picks the tiles for a region instead of the source's own tiling
 * @param dedupe keeps only the feature closest in time among those sharing an id (RANGED mode)
 * @param blend shows features of loaded lower-zoom tiles while a tile loads
 * @param preload only fills the cache; the fetch returns no features
 * @param token the token of the caller's previous fetch; an identical fetch returns null
 */
class FeatureFetchOptions(
    val tileProvider: ((
        bounds: GeoBounds,
        zoomLevel: Int,
        zoomRange: IntRange,
        tileSize: Size,
        tileScheme: TileScheme,
        tileFilter: Any?
    ) -> List<DataTile>)? = null,
    val dedupe: Boolean = false,
    val blend: Boolean = false,
    val preload: Boolean = false,
    val token: Any? = null
)
