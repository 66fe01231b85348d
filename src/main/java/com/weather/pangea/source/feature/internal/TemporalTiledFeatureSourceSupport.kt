/*
 * Fetches time-aware features for a map view from tiled data. A request's time is rounded to the
 * validity precision. Data times are then picked from the temporal's current sequence according to
 * timeMode, and one DataTile is built for each pair of time and on-screen tile. Each tile is
 * looked up in a LoadingDataTileCache, whose misses call downloadTile through tileLoader. Features
 * from cache hits and later-loaded tiles go into a map keyed by string. Placeholder features from
 * the cache fill the gap until their tile loads, and the result is deduped by time mode. Features
 * entering or leaving the `features` MultiSet trigger the added and removed events, and complete()
 * releases the subscriptions, event sources and cache.
 */
package com.weather.pangea.source.feature.internal

import com.weather.pangea.core.CompositeDisposable
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.MultiSet
import com.weather.pangea.core.PropertyDelegates
import com.weather.pangea.core.Size
import com.weather.pangea.core.Tile
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event
import com.weather.pangea.data.DataTile
import com.weather.pangea.data.DataTime
import com.weather.pangea.data.DataTimeInstant
import com.weather.pangea.data.Feature
import com.weather.pangea.data.FeatureOptions
import com.weather.pangea.data.Temporal
import com.weather.pangea.data.TileState
import com.weather.pangea.data.TileState.FAILED
import com.weather.pangea.data.Validity
import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.geography.MercatorProjection
import com.weather.pangea.geography.TileScheme
import com.weather.pangea.source.CacheHit
import com.weather.pangea.source.CacheMiss
import com.weather.pangea.source.FetchProgress
import com.weather.pangea.source.LoadingDataTileCache
import com.weather.pangea.source.LoadingDataTileCacheProgress
import com.weather.pangea.source.NoDataProgress
import com.weather.pangea.source.PyramidPolicy
import com.weather.pangea.source.feature.FeatureExpirer
import com.weather.pangea.source.feature.FeatureFetchOptions
import com.weather.pangea.source.feature.FeatureTimeMode
import com.weather.pangea.source.feature.FeatureTimeMode.MIXED
import com.weather.pangea.source.feature.FeatureTimeMode.RANGED
import com.weather.pangea.source.feature.isExpiredBy
import com.weather.pangea.time.TimeSpan
import com.weather.pangea.time.timeSpanFrom
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Instant

/**
 * Holds the per-source state shared by every fetch: the time mode, the tile limit, coverage,
 * expiry and the set of features currently held by cached tiles. tileLoader returns null when a
 * tile fails to load.
 */
class TemporalTiledFeatureSourceSupport(
  val declutterEnabled: Boolean,
  private val validityPrecision: TimeSpan,
  pyramidLevels: List<Int>,
  zoomRange: IntRange,
  initialTileLimit: Int,
  private val temporal: Temporal,
  private val validityOverride: Validity?,
  private var tileSize: Size,
  scope: CoroutineScope,
  private val tileLoader: suspend (DataTile, Customize?) -> Set<Feature>?
) {

  val zoomRange get() = pyramidPolicy.zoomRange
  /**
   * The `zoomRange` here is the constructor parameter, not the property above, which reads back
   * through this policy.
   */
  private val pyramidPolicy = PyramidPolicy(pyramidLevels, zoomRange)

  /**
   * Controls which times are fetched, the response time, whether the request is cached forever,
   * and how results are deduped.
   */
  var timeMode: FeatureTimeMode = FeatureTimeMode.TIMED

  private val tileLimitSource = createEventSource<Int>()
  val tileLimitChanged: EventSource<Int> get() = tileLimitSource
  /**
   * Only positive limits or -1 pass, so 0 or -5 throws; the init block forwards each accepted
   * value to the cache.
   */
  var tileLimit: Int by event(tileLimitSource, initialTileLimit) {
    require(1 <= it || -1 == it) { "$it is invalid tileLimit" }
  }

  private val addedSource = createEventSource<Set<Feature>>()
  private val removedSource = createEventSource<Set<Feature>>()
  val removed: EventSource<Set<Feature>> get() = removedSource
  /**
   * Features belonging to loaded tiles; add and remove report whether each feature should be
   * announced through addedSource or removedSource.
   */
  private val features = MultiSet()

  var coverage: List<GeoBounds> = listOf(GeoBounds.WORLD)

  /**
   * Replaced whenever featureExpiringEnabled changes, so a fetch sees the iteration and expire
   * time of the current expirer.
   */
  private var expirer: FeatureExpirer = FeatureExpirer.disabled()
  var featureExpiringEnabled by PropertyDelegates.onChanged(false) {
    expirer = if (it) FeatureExpirer.enabled() else FeatureExpirer.disabled()
  }

  /**
   * Cache misses are loaded through downloadTile; the initial limit matches tileLimit, and later
   * changes arrive through the subscription below.
   */
  private val cache = LoadingDataTileCache(scope, initialTileLimit, TileScheme.WMTS, ::downloadTile)

  private val disposables = CompositeDisposable()

  init {
    disposables += tileLimitChanged.subscribe { cache.tileLimit = it }
    // When the cache evicts tiles, the event carries only the features of those tiles for which
    // features.remove reports true, and it is skipped if none qualify.
    disposables += cache.removed.subscribe { removed ->
      removed.asSequence()
          .flatMap { it.value.data.orEmpty().asSequence() }
          .filter(features::remove)
          .toHashSet()
          .takeIf { it.isNotEmpty() }
          ?.let { removedSource.trigger(it) }
    }
  }

  fun changePyramidPolicy(newPolicy: List<Int>): Boolean = pyramidPolicy.changePolicy(newPolicy)

  internal fun removeExpiredFromCache() = expirer.removeExpiredFromCache(cache.cache, removedSource)

  fun cleanupUnusedTimesFromCache() {
    // Keeps only cached tiles whose times appear in any of the temporal's sequences.
    cache.cleanupCache(temporal.sequences.flatMapTo(hashSetOf()) { it.times })
  }

  fun fetch(
    bounds: GeoBounds,
    zoomLevel: Int,
    rawTime: Instant,
    options: FeatureFetchOptions,
    listener: ((LoadingDataTileCacheProgress) -> Unit)?
  ): FetchProgress? {

    // Floors to the precision in epoch milliseconds, e.g. a 300000 ms precision turns 12:07:30
    // into 12:05:00; a zero precision leaves the time unchanged.
    val time = roundTo(rawTime, validityPrecision)
    val times = findTimes(time, rawTime)

    // The token captures everything that shapes the result, so when a caller passes back an equal
    // token, null signals that nothing changed. cacheForever is false only for RANGED without
    // dedupe.
    val responseTime = calculateResponseTime(times, time)
    val tiles = calculateDataTiles(bounds, zoomLevel, times, options.tileProvider)
    val cacheForever = timeMode != RANGED || options.dedupe
    val expireIteration = expirer.iteration
    val token = RequestToken(tiles, responseTime, expireIteration, cacheForever, options.blend, options.preload)
    if (options.token == token) return null
    if (tiles.isEmpty()) return NoDataProgress(token, emptySet(), responseTime)

    val parsedFeatures = HashMap<String, Feature>()
    val placeholders = ArrayList<Placeholder>()
    val placeholderMap = LinkedHashMap<DataTile, Placeholder>()
    // MIXED stamps dedupe with the instant of the single closest time; the cast expects a
    // DataTimeInstant and fails on an empty list.
    val featureTime = if (timeMode == MIXED) (times.firstOrNull() as DataTimeInstant).instant else time
    val rangedTime = if (timeMode == RANGED) time else null
    // The callback reads progress, which is assigned only after every tile has been looked up.
    lateinit var progress: LoadingDataTileCacheProgress
    val callback: (requested: DataTile, loaded: DataTile) -> Unit = requested@{ _, loaded ->
      if (loaded.state == TileState.LOADED) placeholderMap.remove(loaded)
      process(loaded, parsedFeatures, rangedTime)
      progress.result = processFeatures(parsedFeatures, placeholderMap, options, featureTime)
      listener?.invoke(progress)
    }
    // Gives one request slot per tile, null for cache hits, whose features are parsed at once.
    val requests = tiles.mapTo(ArrayList(tiles.size)) {
      when (val result = cache.findTile(it, blend = options.blend, callback = callback)) {
        is CacheMiss -> {
          if (result.placeholder != null) {
            placeholders += Placeholder(it, result.placeholder!!, rangedTime, validityOverride)
          }
          result.request
        }
        is CacheHit -> {
          process(result.tile, parsedFeatures, rangedTime)
          null
        }
      }
    }
    // Uses Placeholder's own ordering, and the LinkedHashMap keeps that order when addPlaceholders
    // merges their features.
    placeholders.sortDescending()
    placeholders.forEach { placeholderMap[it.desiredTile] = it }
    progress = LoadingDataTileCacheProgress(
        tileRequests = requests,
        token = token,
        result = processFeatures(parsedFeatures, placeholderMap, options, featureTime),
        requestedTime = responseTime
    )
    return progress
  }

  /**
   * RANGED collects every time valid at the rounded time; other modes take the one time closest to
   * the unrounded time.
   */
  private fun findTimes(time: Instant, rawTime: Instant) = when (timeMode) {
    RANGED -> temporal.currentSequence?.findAllValid(time).orEmpty()
    else -> listOfNotNull(temporal.currentSequence?.findClosest(rawTime))
  }

  /**
   * In time mode RANGED the response time is the requested (rounded) time, provided any valid times were found.
   */
  private fun calculateResponseTime(times: List<DataTime>, time: Instant): DataTime? {
    return when (timeMode) {
      RANGED -> {
        if (times.isNotEmpty()) DataTimeInstant(time, temporal.validity) else null
      }
      else -> times.firstOrNull()
    }
  }

  private fun calculateDataTiles(
    bounds: GeoBounds,
    zoomLevel: Int,
    times: List<DataTime>,
    tileProvider: ((
      bounds: GeoBounds,
      zoomLevel: Int,
      zoomRange: IntRange,
      tileSize: Size,
      tileScheme: TileScheme,
      tileFilter: Any?
    ) -> List<DataTile>)?
  ): List<DataTile> {
    val onScreenTiles = calculateOnScreenTiles(bounds, zoomLevel, tileProvider)
    // Forms a cross product grouped by time: two times and three on-screen tiles give six
    // DataTiles.
    return times.flatMap { time ->
      onScreenTiles.map { tile ->
        DataTile(tile.x, tile.y, tile.z, tile.size, time)
      }
    }
  }

  private fun calculateOnScreenTiles(
    bounds: GeoBounds,
    zoomLevel: Int,
    tileProvider: ((
      bounds: GeoBounds,
      zoomLevel: Int,
      zoomRange: IntRange,
      tileSize: Size,
      tileScheme: TileScheme,
      tileFilter: Any?
    ) -> List<DataTile>)?,
    tileSize: Size = this.tileSize
  ): Collection<Tile> {
    // Without decluttering, one zoom-0 world tile of size 512 is requested regardless of bounds
    // and zoom.
    if (!declutterEnabled) return NON_DECLUTTERING_TILES
    // A null effective zoom means the pyramid policy allows no level, so nothing is fetched.
    val adjustedZoomLevel = calculateAdjustedZoomLevel(zoomLevel, tileSize) ?: return emptyList()
    val calculatedTiles: Collection<Tile> = tileProvider?.run {
      calculateTiles(this, bounds, adjustedZoomLevel, tileSize)
    } ?: MercatorProjection.calculateTiles(bounds, adjustedZoomLevel, tileSize.width.toInt())
    // Drops tiles whose bounds touch none of the coverage areas; the default WORLD coverage keeps
    // every tile.
    return calculatedTiles.filter { tile -> coverage.any { it.intersects(MercatorProjection.convertToBounds(tile)) } }
  }

  private fun calculateAdjustedZoomLevel(rawZoomLevel: Int, tileSize: Size): Int? {
    // For 512-size tiles the zoom goes down one level, e.g. raw 5 becomes 4, while raw 0 stays 0.
    val zoomLevel = if (tileSize == Tile.SIZE_512) (rawZoomLevel - 1).coerceAtLeast(0) else rawZoomLevel
    return pyramidPolicy.calculateEffectiveZoomLevel(zoomLevel)
  }

  /**
   * Tiles from a custom provider are moved to the policy's effective level. When a level-6 tile
   * maps to level 4, it is replaced by its ancestor, so sixteen tiles collapse to one in the
   * LinkedHashSet. Tiles with no allowed level are dropped.
   */
  private fun calculateTiles(
    tileProvider: (GeoBounds, Int, IntRange, Size, TileScheme, Any) -> List<DataTile>,
    bounds: GeoBounds,
    zoomLevel: Int,
    tileSize: Size
  ): Collection<DataTile> = tileProvider(bounds, zoomLevel, zoomRange, tileSize, TileScheme.WMTS, { _: Tile -> true })
      .asSequence()
      .mapNotNull { tile ->
        val newZoomLevel = pyramidPolicy.calculateEffectiveZoomLevel(tile.z) ?: return@mapNotNull null
        if (newZoomLevel == tile.z) tile else tile.findAncestor(newZoomLevel)
      }
      .toCollection(LinkedHashSet())

  /**
   * Features without a time are never removed. The passed set is modified in place and returned.
   */
  private fun dedupe(features: HashSet<Feature>, time: Instant): Set<Feature> {
    val dupes = HashSet<Feature>()
    features.filter { it.time != null }
        .groupBy { it.id }
        .filter { it.value.size > 1 }
        .values
        .forEach { group ->
          // Of each group sharing an id, only the feature with the smallest time span from the requested time stays.
          dupes.addAll(group)
          // For example, id A at 12:00 and 12:30 with a request at 12:10 keeps the 12:00 feature,
          // which is 10 minutes away instead of 20.
          dupes.remove(group.minBy { timeSpanFrom(time, (it.time as DataTimeInstant).instant) })
        }
    features.removeAll(dupes)
    return features
  }

  private fun roundTo(time: Instant, validityPrecision: TimeSpan): Instant {
    if (validityPrecision == TimeSpan.ZERO) return time
    val rounding = validityPrecision.inWholeMilliseconds
    return Instant.fromEpochMilliseconds((time.toEpochMilliseconds() / rounding) * rounding)
  }

  private fun process(tile: DataTile, parsedFeatures: MutableMap<String, Feature>, time: Instant?) {
    // Features are checked against the ranged time, which is null outside RANGED, and the validity
    // override before being merged into the map.
    tile.data?.asSequence()?.validateFeatures(time, validityOverride)?.forEach { parsedFeatures.add(it) }
  }

  private fun processFeatures(
      parsedFeatures: MutableMap<String, Feature>,
      placeholderMap: MutableMap<DataTile, Placeholder>,
      options: FeatureFetchOptions,
      time: Instant
  ): Set<Feature> {
    // Preloading only warms the cache, so callers receive no features.
    if (options.preload) return emptySet()
    val addAllPlaceholders = addPlaceholders(parsedFeatures, placeholderMap).values.toHashSet()
    return when (timeMode) {
      MIXED -> dedupe(addAllPlaceholders, time)
      RANGED -> if (options.dedupe) dedupe(addAllPlaceholders, time) else addAllPlaceholders
      else -> addAllPlaceholders
    }
  }

  private fun addPlaceholders(parsedFeatures: MutableMap<String, Feature>, placeholders: Map<DataTile, Placeholder>): MutableMap<String, Feature> {
    if (placeholders.isNotEmpty()) {
      // Copies only when placeholders exist, so parsedFeatures keeps just real tile features
      // across callbacks.
      val result = HashMap(parsedFeatures)
      placeholders.values.asSequence()
          .flatMap { it.features.asSequence() }
          .forEach { result.add(it) }
      return result
    }
    return parsedFeatures
  }

  private suspend fun downloadTile(tile: DataTile): DataTile {
    // Expire time, validity and level are captured once, so every feature in this tile is
    // customized with the same values.
    val expireInfo = expirer.expireTime
    val validity = temporal.validity
    val level = tile.z.toDouble()
    val customize: Customize = { feature, properties ->
      addSunCustomizations(this, feature, properties, expireInfo, validity, level)
    }
    val features = tileLoader.invoke(tile, customize)?.let { with(expirer) { it.expireFeaturesIfExpireIsState(expireInfo) } }
    // A null loader result marks the tile FAILED. Otherwise only the features that features.add
    // reports as new are announced through addedSource.
    return if (features == null) {
      tile.changeState(FAILED)
    } else {
      features.filterTo(LinkedHashSet(), this.features::add).takeIf { it.isNotEmpty() }?.let {
        addedSource.trigger(it)
      }
      tile.changeData(features)
    }
  }

  private fun addSunCustomizations(
      options: FeatureOptions,
      geoProperties: Map<String, Any>,
      properties: Map<String, Any?>,
      expireInfo: Instant?,
      defaultValidity: Validity,
      sunLevelOfDetail: Double
  ): Boolean {
    // expireTimeUTC is read as epoch seconds; returning false for a feature that is already
    // expired tells the customizer to reject it.
    options.expires = (properties["expireTimeUTC"] as? Number)?.let { Instant.fromEpochSeconds(it.toLong()) }
    if (options.expires.isExpiredBy(expireInfo)) return false
    // forecastTime and validTime are read as epoch milliseconds; a numeric validity becomes the
    // last TimeSpan component, otherwise the temporal's default is used.
    val forecastTime = (properties["forecastTime"] as? Number)?.let { Instant.fromEpochMilliseconds(it.toLong()) }
    val validTime = (properties["validTime"] as? Number)?.let { Instant.fromEpochMilliseconds(it.toLong()) }
    val validity = (properties["validity"] as? Number)?.let { Validity(TimeSpan(0L, 0L, 0L, 0L, it.toLong()), TimeSpan.ZERO) } ?: defaultValidity
    // forecastTime takes precedence and carries validTime along; with neither present the feature
    // has no time and is never deduped.
    options.time = when {
      forecastTime != null -> DataTimeInstant(forecastTime, validity, validTime)
      validTime != null -> DataTimeInstant(validTime, validity)
      else -> null
    }

    // A declutterWeight that is not a Double, such as an integer, falls back to 0.0.
    options.weight = (properties["declutterWeight"] as? Double) ?: 0.0
    // Non-point geometries take the tile zoom as level of detail; getValue throws when the map has
    // no geometry key.
    if ((geoProperties.getValue("geometry") as Map<*, *>)["type"] !in listOf("Point", "MultiPoint")) {
      options.levelOfDetail = sunLevelOfDetail
    }
    return true
  }

  /**
   * Closes every subscription and event stream and disposes the cache; the instance is not meant
   * to be used afterwards.
   */
  fun complete() {
    disposables.dispose()
    tileLimitSource.complete()
    addedSource.complete()
    removedSource.complete()
    cache.dispose()
  }

  private companion object {
    /**
     * The single tile used when decluttering is off.
     */
    private val NON_DECLUTTERING_TILES = listOf(Tile(0, 0, 0, Tile.SIZE_512))
  }

}
