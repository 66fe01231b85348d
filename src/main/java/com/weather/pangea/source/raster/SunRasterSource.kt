package com.weather.pangea.source.raster

import com.weather.pangea.core.coroutines.ActivatableTask
import com.weather.pangea.core.internal.Logger
import com.weather.pangea.data.DataTile
import com.weather.pangea.data.DataTime
import com.weather.pangea.data.SimpleSlidingTemporal
import com.weather.pangea.data.TileState
import com.weather.pangea.data.TimeSequence
import com.weather.pangea.data.Validity
import com.weather.pangea.geography.TileScheme
import com.weather.pangea.network.HttpClient
import com.weather.pangea.source.FetchProgress
import com.weather.pangea.source.SUN_REFRESH_MILLIS
import com.weather.pangea.source.SUN_TILE_LIMIT
import com.weather.pangea.source.SUN_TILE_SIZE
import com.weather.pangea.source.SUN_ZOOM_RANGE
import com.weather.pangea.source.TiledSourceSupport
import com.weather.pangea.source.TiledSourceSupportStrategy
import com.weather.pangea.source.Tileset
import com.weather.pangea.source.loadSunSequences
import com.weather.pangea.source.readSuccess
import com.weather.pangea.source.sunBaseUrl
import com.weather.pangea.source.sunTimeKey
import com.weather.pangea.source.urlEncoded
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant

/**
 * The raster tiles of one product of the weather data service at [sunBaseUrl].
 *
 * While active (a layer showing it is on a map) the source loads the product's time series, and
 * reloads it every minute; it is ready, and fires [changed], once the times arrived and whenever
 * they change. Tiles load for the data time of [currentSequence] that the layer asks for.
 *
 * @param productId the product whose times and tiles are loaded
 * @param productSet the product set the product belongs to
 * @param apiKey the key sent with every request
 */
class SunRasterSource(
    private val productId: String,
    private val productSet: String,
    private val apiKey: String,
    private val httpClient: HttpClient,
    options: SunRasterSourceOptions = SunRasterSourceOptions()
) : RasterSource(options.id ?: productId) {
    /**
     * Runs on the main thread. The SupervisorJob keeps one failed load from cancelling the rest of
     * the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * A source with no validity option gets INFINITE validity.
     */
    private val temporal = SimpleSlidingTemporal(true, options.validity ?: Validity.INFINITE, null, null)

    /**
     * Tiles use the WMTS scheme, with at most 256 kept cached.
     */
    private val support = TiledSourceSupport(scope, TileScheme.WMTS, SUN_TILE_LIMIT, object : TiledSourceSupportStrategy {
        override suspend fun downloadTile(tile: DataTile): DataTile = download(tile)
    })

    /**
     * Loads the times, then waits a minute. A failed load just waits for the next round.
     */
    private val timesTask = ActivatableTask(activeChanged) {
        while (true) {
            loadTimes()
            delay(SUN_REFRESH_MILLIS)
        }
    }

    init {
        // Launched once. The task itself runs only while [activeChanged] reports active.
        scope.launch { timesTask.run() }
    }

    /**
     * Applied to the times of every sequence; a new filter that changes them fires [changed].
     */
    var filter: (List<DataTime>) -> List<DataTime>
        get() = temporal.filter
        set(value) {
            // [changed] fires only when the new filter changes the filtered times.
            if (temporal.updateFilter(value)) changedSource.trigger(Unit)
        }

    /** The product's time sequences (one per forecast run), latest first, after [filter]. */
    val sequences: List<TimeSequence> get() = temporal.sequences

    /** The sequence whose times are shown: one of [sequences] or null. Changing it fires [changed]. */
    var currentSequence: TimeSequence?
        get() = temporal.currentSequence
        set(value) {
            // Setting the current sequence again does nothing and fires nothing.
            if (value == temporal.currentSequence) return
            temporal.currentSequence = value
            changedSource.trigger(Unit)
        }

    override fun fetch(
        tiles: List<DataTile>,
        options: RasterFetchOptions,
        callback: (FetchProgress) -> Unit
    ): FetchProgress? = support.fetch(tiles, options.blend, options.preload, options.previous, callback)

    /**
     * Null while no sequence is current or the sequence has no closest time. The tileset always
     * uses 256-pixel WMTS tiles and zoom levels 0 to 12.
     */
    override fun findTileset(time: Instant): Tileset? =
        temporal.currentSequence?.findClosest(time)?.let { Tileset(SUN_TILE_SIZE, SUN_ZOOM_RANGE, TileScheme.WMTS, it) }

    private suspend fun loadTimes() {
        val url = "$sunBaseUrl/v2/raster-api/${productId.urlEncoded()}/series" +
            "?productSet=${productSet.urlEncoded()}&apiKey=${apiKey.urlEncoded()}"
        // On failure nothing changes, readiness included. The next attempt comes a minute later.
        val sequences = httpClient.loadSunSequences(url, temporal.validity, TAG) ?: return
        // The first answer makes the source ready even when it holds no times.
        if (temporal.updateSequences(sequences) || !isReady) markReady()
    }

    /**
     * Failures are returned as a FAILED tile instead of thrown, as [TiledSourceSupportStrategy]
     * requires.
     */
    private suspend fun download(tile: DataTile): DataTile {
        val url = "$sunBaseUrl/v2/raster-api/${productId.urlEncoded()}/${tile.z}/${tile.x}/${tile.y}.png" +
            "?t=${tile.time.sunTimeKey()}&apiKey=${apiKey.urlEncoded()}"
        val bytes = try {
            httpClient.readSuccess(url) { it.readBytes() }
        } catch (e: IOException) {
            Logger.v(TAG) { "Tile $tile of $productId not loaded: $e" }
            return tile.changeState(TileState.FAILED)
        }
        // The PNG bytes are stored as they arrived, without decoding. A new tile is built,
        // carrying the requested coordinates, size, time and scheme.
        return DataTile(tile.x, tile.y, tile.z, tile.size, tile.time, tile.tileScheme, state = TileState.LOADED, bytes = bytes)
    }

    override fun dispose() {
        // The task is cancelled first, then the scope, which stops running downloads. Event
        // sources complete only after that.
        timesTask.cancel()
        scope.cancel()
        support.complete()
        temporal.complete()
        super.dispose()
    }

    private companion object {
        const val TAG = "SunRasterSource"
    }
}

/**
 * Options of a [SunRasterSource].
 */
class SunRasterSourceOptions {
    /** The source's id; the product id when null. */
    var id: String? = null

    /** How long around its instant each data time is valid; valid at every time when null. */
    var validity: Validity? = null
}
