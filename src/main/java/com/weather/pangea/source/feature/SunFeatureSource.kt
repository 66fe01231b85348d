package com.weather.pangea.source.feature

import com.weather.pangea.core.EventSource
import com.weather.pangea.core.coroutines.ActivatableTask
import com.weather.pangea.core.internal.Logger
import com.weather.pangea.data.DataTile
import com.weather.pangea.data.DataTime
import com.weather.pangea.data.Feature
import com.weather.pangea.data.SimpleSlidingTemporal
import com.weather.pangea.data.Validity
import com.weather.pangea.data.parseGeoJson
import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.network.HttpClient
import com.weather.pangea.source.FetchProgress
import com.weather.pangea.source.SUN_REFRESH_MILLIS
import com.weather.pangea.source.SUN_TILE_LIMIT
import com.weather.pangea.source.SUN_TILE_SIZE
import com.weather.pangea.source.SUN_ZOOM_RANGE
import com.weather.pangea.source.feature.internal.Customize
import com.weather.pangea.source.feature.internal.TemporalTiledFeatureSourceSupport
import com.weather.pangea.source.loadSunSequences
import com.weather.pangea.source.readSuccess
import com.weather.pangea.source.sunBaseUrl
import com.weather.pangea.source.sunTimeKey
import com.weather.pangea.source.urlEncoded
import com.weather.pangea.time.TimeSpan
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.Instant

/**
 * The features of one product of the weather data service, in GeoJSON tiles.
 *
 * While active the source loads the product's time series (every minute), drops the cached
 * features that expired and fires [changed] when either changed; it is ready once the times
 * arrived. Fetches are served by a [TemporalTiledFeatureSourceSupport] in TIMED mode.
 *
 * @param productKey the product whose times and tiles are loaded
 * @param apiKey the key sent with every request
 */
class SunFeatureSource(
    private val productKey: String,
    private val apiKey: String,
    private val httpClient: HttpClient,
    private val options: SunFeatureSourceOptions = SunFeatureSourceOptions()
) : FeatureSource(productKey) {
    /**
     * Runs on the main thread. The SupervisorJob keeps one failed load from cancelling the rest of
     * the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * A source with no validity option gets INFINITE validity. The filter is applied before any
     * times arrive.
     */
    private val temporal = SimpleSlidingTemporal(true, options.validity ?: Validity.INFINITE, null, null).apply {
        updateFilter(options.filter)
    }

    private val support = TemporalTiledFeatureSourceSupport(
        declutterEnabled = true,
        validityPrecision = TimeSpan.ZERO,
        pyramidLevels = emptyList(),
        zoomRange = SUN_ZOOM_RANGE,
        initialTileLimit = SUN_TILE_LIMIT,
        temporal = temporal,
        validityOverride = null,
        tileSize = SUN_TILE_SIZE,
        scope = scope,
        tileLoader = ::loadTile
    ).apply { featureExpiringEnabled = true }

    /**
     * Each round loads the times, drops expired features, then waits a minute. A failed load does
     * not skip the expiry step.
     */
    private val timesTask = ActivatableTask(activeChanged) {
        while (true) {
            loadTimes()
            // Expired features count as a change, even when the times did not change.
            if (support.removeExpiredFromCache()) changedSource.trigger(Unit)
            delay(SUN_REFRESH_MILLIS)
        }
    }

    init {
        // Launched once. The task itself runs only while [activeChanged] reports active.
        scope.launch { timesTask.run() }
    }

    override val removed: EventSource<Set<Feature>> get() = support.removed

    override fun fetch(
        bounds: GeoBounds,
        zoomLevel: Int,
        time: Instant,
        options: FeatureFetchOptions,
        listener: ((FetchProgress) -> Unit)?
    ): FetchProgress? = support.fetch(bounds, zoomLevel, time, options, listener)

    /** The service address for this product: the options' endpoint, else [sunBaseUrl]'s vector API. */
    private val endpoint: String
        get() = (options.endpoint ?: "$sunBaseUrl/v2/vector-api/").trimEnd('/') + "/" + productKey.urlEncoded()

    private suspend fun loadTimes() {
        // On failure nothing changes, readiness included. The next attempt comes a minute later.
        val sequences = httpClient.loadSunSequences("$endpoint/series?apiKey=${apiKey.urlEncoded()}", temporal.validity, TAG) ?: return
        val timesChanged = temporal.updateSequences(sequences)
        // The cache is cleaned only when the times changed, so tiles for times that were dropped
        // go away.
        if (timesChanged) support.cleanupUnusedTimesFromCache()
        // The first answer makes the source ready even when it holds no times.
        if (timesChanged || !isReady) markReady()
    }

    /**
     * The features of [tile], or null when they could not be loaded or read.
     */
    private suspend fun loadTile(tile: DataTile, customize: Customize?): Set<Feature>? {
        // Tile coordinates are plain integers, so only the keys are encoded. A forecast time with
        // run 1000 ms and instant 2000 ms sends `t=1000_2000`.
        val url = "$endpoint/${tile.z}/${tile.x}/${tile.y}.geojson?t=${tile.time.sunTimeKey()}&apiKey=${apiKey.urlEncoded()}"
        val bytes = try {
            httpClient.readSuccess(url) { it.readBytes() }
        } catch (e: IOException) {
            Logger.v(TAG) { "Tile $tile of $productKey not loaded: $e" }
            return null
        }
        // Parsing moves off the main thread that the scope runs on.
        val result = withContext(Dispatchers.Default) {
            // The parser polls this, so cancelling the load also stops a parse in progress.
            val isCancelled = { !isActive }
            if (customize == null) parseGeoJson(bytes.inputStream(), isCancelled)
            else parseGeoJson(bytes.inputStream(), isCancelled, customize)
        }
        // A tile that cannot be parsed is reported as null, the same as one that failed to
        // download.
        return result.onFailure { Logger.v(TAG) { "Tile $tile of $productKey not read: $it" } }.getOrNull()
    }

    override fun dispose() {
        // The task is cancelled first, then the scope, which stops running loads. Event sources
        // complete only after that.
        timesTask.cancel()
        scope.cancel()
        support.complete()
        temporal.complete()
        super.dispose()
    }

    private companion object {
        const val TAG = "SunFeatureSource"
    }
}

/**
 * Options of a [SunFeatureSource], set through its `with` calls.
 */
class SunFeatureSourceOptions {
    /** Applied to the times of every sequence. */
    var filter: (List<DataTime>) -> List<DataTime> = { it }
        private set

    /** How long around its instant each data time is valid; valid at every time when null. */
    var validity: Validity? = null
        private set

    /** The service address for the product's requests; the vector API at [sunBaseUrl] when null. */
    var endpoint: String? = null
        private set

    /**
     * Each `with` call returns the same options object, so calls can be chained.
     */
    fun withFilter(filter: (List<DataTime>) -> List<DataTime>): SunFeatureSourceOptions = apply { this.filter = filter }

    fun withValidity(validity: Validity): SunFeatureSourceOptions = apply { this.validity = validity }

    fun withEndpoint(endpoint: String): SunFeatureSourceOptions = apply { this.endpoint = endpoint }
}
