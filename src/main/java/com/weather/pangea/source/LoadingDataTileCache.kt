package com.weather.pangea.source

import com.weather.pangea.core.Cache
import com.weather.pangea.core.Disposable
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.createColdEventSource
import com.weather.pangea.data.DataTile
import com.weather.pangea.data.DataTime
import com.weather.pangea.data.TileState
import com.weather.pangea.geography.TileScheme
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * A tile cache that loads what it misses. Loaded tiles are kept in an LRU [Cache] of at most
 * [tileLimit] tiles (-1: no limit), keyed by the requested tile; loads run in [scope] and are
 * shared by every fetch that asks for the same tile while it loads. Failed tiles are reported but
 * not cached, so a later fetch tries them again.
 *
 * @param tileScheme the scheme of the cached tiles; each tile carries it too, so lookups use the
 * tiles alone
 */
internal class LoadingDataTileCache(
    private val scope: CoroutineScope,
    tileLimit: Int,
    tileScheme: TileScheme,
    private val download: suspend (DataTile) -> DataTile
) : Disposable {
    /**
     * Keys are the requested tiles and values are the loaded tiles. Only LOADED tiles are ever
     * added.
     */
    val cache = Cache(tileLimit)

    var tileLimit: Int
        get() = cache.limit
        set(value) {
            cache.limit = value
        }

    /**
     * Holds only running loads. An entry leaves when its load finishes or when its last request is
     * cancelled.
     */
    private val loads = HashMap<DataTile, TileLoad>()

    /** The cached tiles that were evicted, cleaned up or cleared. */
    val removed: EventSource<List<CachedTile>> = createColdEventSource { complete, next ->
        cache.removed.subscribe(complete) { events ->
            next(events.map { CachedTile(it.id as DataTile, it.item as DataTile) })
        }
    }

    override val isDisposed: Boolean get() = cache.isDisposed

    /**
     * A cached tile is a [CacheHit]. Otherwise the tile's load is started or joined and [callback]
     * gets the loaded tile later, never inside this call. When [blend] is set, a miss carries the
     * nearest cached ancestor of the tile (same time) as its placeholder.
     */
    fun findTile(
        tile: DataTile,
        blend: Boolean,
        callback: (requested: DataTile, loaded: DataTile) -> Unit
    ): CacheResult {
        (cache.find(tile) as DataTile?)?.let { return CacheHit(it) }
        // A second request for a tile that is still loading joins the running load instead of
        // starting another download.
        val load = loads.getOrPut(tile) { TileLoad(tile).also { it.start() } }
        val request = TileRequest(tile, load, callback)
        load.requests += request
        return CacheMiss(if (blend) findPlaceholder(tile) else null, request)
    }

    /**
     * Walks from z-1 down to 0, so the deepest cached ancestor wins. For z=5 it tries 4, 3, 2, 1,
     * then 0. At z=0 the range is empty and the result is null.
     */
    private fun findPlaceholder(tile: DataTile): DataTile? =
        (tile.z - 1 downTo 0).asSequence()
            .mapNotNull { cache.find(tile.findAncestor(it)) as DataTile? }
            .firstOrNull()

    /**
     * Drops every cached tile whose time is not in [times].
     */
    fun cleanupCache(times: Set<DataTime>) {
        // A tile whose time is null is dropped too, because null is never in [times].
        cache.remove(cache.keys.filter { (it as DataTile).time !in times })
    }

    override fun dispose() {
        // Cancelled loads rethrow their CancellationException, so their waiting requests never get
        // a callback.
        loads.values.toList().forEach { it.job?.cancel() }
        loads.clear()
        cache.dispose()
    }

    /** One running load of [tile], shared by [requests]. */
    inner class TileLoad(private val tile: DataTile) {
        var job: Job? = null
        val requests = mutableListOf<TileRequest>()

        fun start() {
            job = scope.launch {
                // Any failure except cancellation becomes a FAILED tile, so every request still
                // completes. Cancellation is rethrown, so a stopped load reports nothing.
                val loaded = try {
                    download(tile)
                } catch (e: CancellationException) {
                    throw e
                } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
                    tile.changeState(TileState.FAILED)
                }
                // The identity check keeps a newer load of the same tile, started after this one
                // was dropped, in [loads].
                if (loads[tile] === this@TileLoad) loads.remove(tile)
                // Failed tiles are never cached, so a later fetch downloads them again.
                if (loaded.state == TileState.LOADED && !cache.isDisposed) cache.add(tile, loaded)
                // Iterates a copy because a callback may cancel another request of this load, and
                // that removes it from [requests].
                requests.toList().forEach { it.complete(loaded) }
            }
        }

        fun remove(request: TileRequest) {
            requests -= request
            // A load nobody waits for any more is stopped.
            if (requests.isEmpty() && loads[tile] === this) {
                loads.remove(tile)
                // Stopping here means no request of this load gets a callback.
                job?.cancel()
            }
        }
    }
}

/** A cached tile as reported by [LoadingDataTileCache.removed]. */
internal data class CachedTile(val key: DataTile, val value: DataTile)

/** The answer of [LoadingDataTileCache.findTile]. */
internal sealed class CacheResult

internal class CacheHit(val tile: DataTile) : CacheResult()

internal class CacheMiss(val placeholder: DataTile?, val request: TileRequest?) : CacheResult()

/**
 * One fetch's wait for a tile load. [loaded] is set once the load finished; [cancel] stops
 * waiting.
 */
internal class TileRequest(
    private val tile: DataTile,
    private val load: LoadingDataTileCache.TileLoad,
    private var callback: ((DataTile, DataTile) -> Unit)?
) {
    /**
     * Set before the callback runs, so a cancel from inside the callback does not detach the
     * request from its load.
     */
    var loaded: DataTile? = null
        private set

    fun complete(loadedTile: DataTile) {
        loaded = loadedTile
        callback?.invoke(tile, loadedTile)
    }

    /**
     * After completion, cancelling only drops the callback. Before completion, it leaves the load,
     * which stops once nobody waits.
     */
    fun cancel() {
        if (callback == null) return
        callback = null
        if (loaded == null) load.remove(this)
    }
}
