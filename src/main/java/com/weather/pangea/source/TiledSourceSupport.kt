/*
 * Serves tiled fetches from a shared loading cache whose downloads go through the strategy, and
 * keeps the cache's tile limit in step with a validated public setting. Each fetch records cache
 * hits and placeholders in a result builder, then returns a progress object that is rebuilt and
 * passed to the callback as later downloads finish.
 */
package com.weather.pangea.source

import com.weather.pangea.core.EventSource
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event
import com.weather.pangea.data.DataTile
import com.weather.pangea.data.DataTime
import com.weather.pangea.geography.TileScheme
import kotlinx.coroutines.CoroutineScope

public class TiledSourceSupport internal constructor(
    scope: CoroutineScope,
    tileScheme: TileScheme,
    initialTileLimit: Int,
    private val strategy: TiledSourceSupportStrategy
) {
    private val tileLimitSource = createEventSource<Int>()
    /**
     * Only positive limits or -1 pass the require check, so 0 or -2 throw
     * IllegalArgumentException.
     */
    public var tileLimit: Int by event(tileLimitSource, initialTileLimit) { tileLimit ->
        require(tileLimit > 0 || tileLimit == -1) { "$tileLimit is invalid tileLimit" }
    }

    @Suppress("RedundantSuspendModifier")
    private val cache: LoadingDataTileCache =
        LoadingDataTileCache(scope, initialTileLimit, tileScheme) { dataTile ->
            strategy.downloadTile(dataTile)
        }

    /**
     * The cache is declared above this block, so it exists before any value is forwarded; it
     * already starts with initialTileLimit.
     */
    init {
        tileLimitChanged.subscribe {
            cache.tileLimit = it
        }
    }

    public fun fetch(
        tiles: List<DataTile>,
        blend: Boolean,
        preload: Boolean,
        previous: Any?,
        callback: (FetchProgress) -> Unit,
    ): FetchProgress? = fetch(tiles, blend, preload, previous, null, callback)

    private fun fetch(
        collection: Collection<DataTile>,
        blend: Boolean,
        preload: Boolean,
        previous: Any?,
        time: DataTime?,
        callback: (FetchProgress) -> Unit,
    ): LoadingDataTileCacheProgress? {
        // Preload overrides blending: blend = true with preload = true gives Triple(tiles, false,
        // true) and a preload builder.
        val shouldUseBlend = blend && !preload
        val newPrevious = Triple(collection, shouldUseBlend, preload)
        // Repeating the same tiles, blend mode and preload flag returns null and starts no new
        // lookups.
        if (previous == newPrevious) return null

        val tileBuilder: TileResultBuilder = if (preload) {
            PreloadTileResultBuilder()
        } else if (shouldUseBlend) {
            BlendingTileResultBuilder(collection.size)
        } else {
            NonBlendingTileResultBuilder(collection.size)
        }

        // Set once the progress exists so that later loads can update and report it
        var progress: LoadingDataTileCacheProgress? = null
        // A tile that loads before progress is assigned still reaches the builder, so it shows up
        // in the initial build below, just without a callback.
        val onTileLoaded: (DataTile, DataTile) -> Unit = { requestedTile, loadedTile ->
            tileBuilder.addFetched(requestedTile, loadedTile)
            progress?.let {
                it.result = tileBuilder.build()
                callback(it)
            }
        }

        // Hits map to null and misses map to their request, so requests lines up with the input
        // order.
        val requests = collection.map { tile ->
            when (val result = cache.findTile(tile, shouldUseBlend, onTileLoaded)) {
                is CacheHit -> {
                    tileBuilder.add(result.tile)
                    null
                }
                is CacheMiss -> {
                    tileBuilder.addPlaceholder(tile, result.placeholder)
                    result.request
                }
            }
        }
        return LoadingDataTileCacheProgress(requests, newPrevious, tileBuilder.build(), time).also {
            progress = it
        }
    }

    internal val tileLimitChanged: EventSource<Int>
        get() = tileLimitSource

    internal fun complete() {
        tileLimitSource.complete()
        cache.dispose()
    }
}
