/*
 * Shows one radar site on the map as an icon marker, a rotating sweep-arm image and a raster layer
 * of the site's observed times, and drives the map's single animator from the times its sources
 * report. setupLayer builds the site source, and each change of that source or of a national radar
 * source calls configureAnimator. configureAnimator computes an AnimationConfig off the main
 * thread with one of three handlers, chosen by isActive and nRadar, and updateUIAndCallback writes
 * the storyboard and playhead and then re-runs attach. attach turns animator events into
 * AnimatorInfo state. stateChange forwards each state to the parent layer and switches national
 * radar opacity between observed and future frames, while clear disposes the observers and cancels
 * pending computations.
 */
package com.weather.mapsdk.layers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import com.weather.mapsdk.R
import com.weather.mapsdk.TWCMapSDK
import com.weather.mapsdk.container.AnimatorData
import com.weather.mapsdk.container.AnimatorInfo
import com.weather.mapsdk.enums.AnimatorInfoStateSourceType
import com.weather.mapsdk.enums.SweepArmImageType
import com.weather.mapsdk.enums.TWCLogLevel
import com.weather.mapsdk.enums.TWCMapSDKRasterLayerType
import com.weather.mapsdk.enums.TWCOptions
import com.weather.mapsdk.exception.TWCMapException
import com.weather.mapsdk.models.radar.LocalRadarData
import com.weather.mapsdk.props.MapOptions
import com.weather.pangea.core.ComparableRange
import com.weather.pangea.core.CompositeDisposable
import com.weather.pangea.core.Disposable
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.Round
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event
import com.weather.pangea.data.DataTime
import com.weather.pangea.data.DataTimeInstant
import com.weather.pangea.data.PointFeature
import com.weather.pangea.data.Validity
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.geography.MercatorProjection
import com.weather.pangea.geography.fromKilometers
import com.weather.pangea.layer.Layer
import com.weather.pangea.layer.overlay.OverlayLayer
import com.weather.pangea.layer.raster.RasterLayer
import com.weather.pangea.mapbox.MapboxViewport
import com.weather.pangea.overlay.ImageMarker
import com.weather.pangea.overlay.OverlayOptions
import com.weather.pangea.source.overlay.StaticOverlaySource
import com.weather.pangea.source.raster.SunRasterSource
import com.weather.pangea.source.raster.SunRasterSourceOptions
import com.weather.pangea.time.Animator
import com.weather.pangea.time.FrameSpan
import com.weather.pangea.time.TimeSpan
import com.weather.pangea.time.currentTime
import com.weather.pangea.transition.KeyFrame
import com.weather.pangea.transition.Transition
import com.weather.pangea.transition.DoubleTransition
import com.weather.pangea.visual.Anchor
import com.weather.pangea.visual.Image
import com.weather.pangea.visual.ImageStyle
import com.weather.pangea.visual.ImageStyleOptions
import java.text.DateFormat
import java.util.UUID
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.Instant

/**
 * When nRadar is present, its observed and future layers supply times for the storyboard. When it
 * is null, only the site's own times are used.
 */
class LocalRadarLayer(
    private val context: Context,
    val localRadar: LocalRadarData,
    val nRadar: TWCMapSDKRasterLayer?,
    private val sweepArmImageType: SweepArmImageType?,
) : TWCMapSDKLayer() {

    /**
     * Switching on starts the sweep arm, lets the site source pass its times and hides the
     * national radar. Switching off reverses each step and gives the national radar this layer's
     * opacity.
     */
    internal var isActive: Boolean = false
        set(new) {
            field = new
            if (new) {
                rotateSweepingArm()
                // Only the first observed source gets the filter. Once setupLayer has run,
                // timeRangeFilter is the identity filter, so all source times pass.
                observedSources.firstOrNull()?.filter = timeRangeFilter
                nRadar?.opacity = 0.0
            } else {
                hideSweepingArm()
                observedSources.firstOrNull()?.filter = emptyTimesFilter
                nRadar?.opacity = opacity
            }
        }

    /**
     * stateSource is the event stream behind state. stateChanged exposes it read-only, and
     * stateChange subscribes to it.
     */
    private val stateSource = createEventSource<AnimatorInfo>()
    /**
     * Assignments go through the event delegate bound to stateSource, so attach's copy() calls
     * reach stateChange's subscriber. The value survives between attach calls, which lets
     * isPlaying carry over to the next attach.
     */
    private var state: AnimatorInfo by event(stateSource, AnimatorInfo())
    internal val stateChanged: EventSource<AnimatorInfo> get() = stateSource

    /**
     * Set only in init. The marker, zoom, frame and animator code all read it, so init must run
     * before any of them.
     */
    internal lateinit var mapboxViewport: MapboxViewport
    private var radarImageMarker: ImageMarker? = null
    private var sweepArmMarker: ImageMarker? = null
    private var timesChangedObserver: Disposable? = null
    private var transition: Transition<Double>? = null
    private var zoomObserver: Disposable? = null
    private var frameChangedListener: Disposable? = null
    /**
     * Holds the subscriptions to national radar source changes, and only clear() empties it.
     */
    private val nationalRadarObservers = CompositeDisposable()
    /**
     * Holds every animator subscription plus the stateChanged one. Each attach and each clear()
     * disposes them all.
     */
    private val animatorObservers = CompositeDisposable()

    /**
     * The random UUID gives each instance's marker overlay source its own id.
     */
    private val radarMarkerOverlaySource = StaticOverlaySource(UUID.randomUUID().toString())
    /**
     * Supplies observedMinutes for the validity window of the site source in setupLayer.
     */
    private val radarObservedLooping = TWCLooping(120, 0, 300, 0)

    /**
     * setupLayer appends one entry here and one to observedLayers. finishedLoadingTimes treats
     * either list being empty as not loaded.
     */
    private var observedSources: MutableList<SunRasterSource> = arrayListOf()
    private var observedLayers: MutableList<RasterLayer> = arrayListOf()
    /**
     * Starts as a filter that passes no times. setupLayer installs this version on the source,
     * then replaces the field with an identity filter that the isActive setter applies on
     * activation.
     */
    private var timeRangeFilter: (List<DataTime>) -> List<DataTime> = { emptyList() }

    /**
     * Applied on deactivation, so the site's raster layer gets no times while the national radar
     * is shown.
     */
    private var emptyTimesFilter: (List<DataTime>) -> List<DataTime> = { emptyList() }

    private val sweepArmOverlaySource = StaticOverlaySource(UUID.randomUUID().toString())
    /**
     * Decoded once per instance. Its width is the base of currentScale, and initSweepArm registers
     * it with the map. Without a type, the white arm drawable is used.
     */
    private var sweepingArmImage: Bitmap = if (sweepArmImageType != null) {
        BitmapFactory.decodeResource(context.resources, sweepArmImageType.resourceId)
    } else {
        BitmapFactory.decodeResource(context.resources, R.drawable.local_radar_sweep_arm_white)
    }

    /**
     * Scale factor for the arm image. It stays 1.0 until scaleSweepArmLength first runs.
     */
    private var currentScale = 1.0
    /**
     * Seconds for one full 360-degree turn of the arm.
     */
    private var sweepArmSeconds = 10L

    private var animator: Animator? = null
    /**
     * The Main dispatcher keeps animator and marker updates on the UI thread. SupervisorJob stops
     * one failed launch from cancelling the others.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Takes over the map animator for this layer. It fixes the play rate at 150 ms, keeps an
     * existing dwell rate or falls back to 150 ms, and turns sliding off. It then seeds state from
     * the animator and mirrors later animator events into state. updateUIAndCallback calls it
     * again after each storyboard change.
     */
    internal fun attach(animator: Animator, dateFormat: DateFormat) {
        this.animator = animator
        // A new attach replaces the handlers of the one before.
        animatorObservers.clear()
        // Re-subscribes the state listener that the clear() above just disposed. It must run
        // before the first state assignment below, or the ATTACH state would not reach the parent.
        stateChange()

        animator.playRate = TimeSpan(milliseconds = 150L)
        val dwellRateMS = animator.dwellRate?.totalMilliseconds?.toLong() ?: 150L
        animator.dwellRate = TimeSpan(milliseconds = dwellRateMS)
        animator.slidingEnabled = false

        // frameCount subtracts the frames of the second span, so the skip span is never counted.
        // With no second span nothing is subtracted.
        state = state.copy(
            time = dateFormat.format(animator.time.toEpochMilliseconds()),
            timeMillis = animator.time.toEpochMilliseconds(),
            frameNumber = calculateDisplayFrame(animator.playhead.frame, animator.storyBoard),
            frameCount = animator.length - (animator.storyBoard.getOrNull(1)?.frames ?: 0),
            progress = frameToProgress(animator.playhead.frame, animator.storyBoard),
            stateSourceType = AnimatorInfoStateSourceType.ATTACH
        )
        // attach runs again on every storyboard update with data.
        animatorObservers += animator.timeChanged.subscribe {
            state = state.copy(
                time = dateFormat.format(it.time.toEpochMilliseconds()),
                timeMillis = it.time.toEpochMilliseconds(),
                stateSourceType = AnimatorInfoStateSourceType.TIME_CHANGED
            )
        }
        // Display frame and progress are recomputed against the animator's current storyboard, so
        // a storyboard set before attach is the one used.
        animatorObservers += animator.frameChanged.subscribe {
            state = state.copy(
                time = dateFormat.format(animator.time.toEpochMilliseconds()),
                timeMillis = animator.time.toEpochMilliseconds(),
                frameNumber = calculateDisplayFrame(it, animator.storyBoard),
                progress = frameToProgress(it, animator.storyBoard),
                stateSourceType = AnimatorInfoStateSourceType.FRAME_CHANGED
            )
        }
        // A length change only refreshes frameCount, again without the skip span's frames.
        animatorObservers += animator.playhead.lengthChanged.subscribe {
            state = state.copy(
                frameCount = it - (animator.storyBoard.getOrNull(1)?.frames ?: 0),
                stateSourceType = AnimatorInfoStateSourceType.LENGTH_CHANGED
            )
        }
        // A null dwell rate leaves state unchanged.
        animatorObservers += animator.dwellRateChanged.subscribe {
            it.value?.let { span ->
                state = state.copy(
                    dwellRate = span.inWholeMilliseconds,
                    stateSourceType = AnimatorInfoStateSourceType.EMPTY
                )
            }
        }
        animatorObservers += animator.started.subscribe {
            state = state.copy(
                isPlaying = true,
                stateSourceType = AnimatorInfoStateSourceType.STARTED
            )
        }
        animatorObservers += animator.stopped.subscribe {
            state = state.copy(
                isPlaying = false,
                stateSourceType = AnimatorInfoStateSourceType.STOPPED
            )
        }
        // Restarts playback when the state kept from the previous attach says the animator was
        // playing.
        animator.takeIf { state.isPlaying }?.play()
    }

    /**
     * Result of one storyboard computation. startTime and currTime are the first and last observed
     * instants, storyBoard is the span list given to the animator, and the two lists hold
     * epoch-millisecond times for the parent's callback.
     */
    data class AnimationConfig(
        val startTime: Instant?,
        val currTime: Instant?,
        val storyBoard: List<FrameSpan>,
        val observedForCallback: List<Long>,
        val futureForCallback: List<Long>
    )

    /**
     * Maps a playhead frame to 0..1. It walks the spans and stops at the first one whose
     * cumulative end reaches the frame.
     */
    private fun frameToProgress(frame: Int, storyBoard: List<FrameSpan>): Float {
        /**
         * Progress is only defined for storyboards of observed, skip and future spans (the national
         * radar's adds a trailing empty span). Any other shape reports 0.
         */
        if (storyBoard.size >= 3){
            var totalFrames = 0
            var progress = 0F
            for ((index, frameSpan) in storyBoard.withIndex()) {
                // lowerBucket is the number of frames in all spans before this one.
                val lowerBucket = totalFrames
                totalFrames += frameSpan.frames
                // A frame past this span's end moves on to the next span. A frame past every span
                // leaves the loop with progress 0.
                if (frame > totalFrames) {
                    continue
                }
                when (index) {
                    0 -> {
                        // The observed span fills progress 0 to 0.5. Example: 5 observed frames,
                        // frame 3 gives (3-0-1)/(5-1)/2 = 0.25. A single observed frame gives 0.
                        progress = (frame - lowerBucket-1).toFloat()/((frameSpan.frames-1).coerceAtLeast(1).toFloat())/2F
                    }
                    // Example: spans of 5, 0 and 10 frames with frame 8 pass the first two spans
                    // (ends 5 and 5), then give 0.5 + (8-5)/10/2 = 0.65.
                    2 -> {
                        // Frames in the future span map to 0.5 to 1. The skip span stays at 0.5.
                        progress = 0.5F + (frame-lowerBucket).toFloat()/(frameSpan.frames).toFloat()/2F
                    }
                    else -> {
                        // Reached for the skip span (index 1) and the trailing empty span (index
                        // 3).
                        progress = 0.5F
                    }
                }
                break
            }
            return progress
        }
        return 0F
    }

    /* we need to make the last observed frame as current */
    private fun calculateDisplayFrame(frame: Int, storyBoard: List<FrameSpan>): Int {
        // Only the four-span storyboard built by handleNationalRadar is adjusted. Frames in the
        // observed span stay as they are, a frame landing on the skip span becomes that span's
        // start, and later frames drop by the skip span's frame count.
        if (storyBoard.size == 4){
            var preFrame = frame
            var totalFrames = 0
            for ((index, frameSpan) in storyBoard.withIndex()) {
                val lowerBucket = totalFrames
                totalFrames += frameSpan.frames
                if (frame > totalFrames) {
                    continue
                }
                when (index) {
                    0 -> {
                    }
                    1 -> {
                        preFrame = frame - (frame - lowerBucket)
                    }
                    else -> {
                        // Example: spans of 10, 0, 6 and 0 frames with frame 13 give 13 - 0 = 13,
                        // because handleNationalRadar builds its skip span with zero frames.
                        preFrame = frame - storyBoard[1].frames
                    }
                }
                break
            }
            return preFrame
        }else{
            return frame
        }
    }

    /**
     * Order matters here. mapboxViewport must be set first, the arm marker must exist before
     * hideSweepingArm styles it, and the scale needs the viewport's zoom. The zoom and frame
     * subscriptions made here are disposed in clear.
     */
    internal fun init(mapboxViewport: MapboxViewport) {
        this.mapboxViewport = mapboxViewport
        initLocalRadarIconImage()
        initSweepArm()
        hideSweepingArm()
        scaleSweepArmLength(localRadar, mapboxViewport.zoomLevel)
        setZoomObserver()
        handleFrameChange()
    }

    internal override fun setupLayer(): MutableList<Layer> {
        // Throws before building anything when the SDK is not authenticated or no SUN API key is
        // set.
        if(!TWCMapSDK.isAuthenticated) {
            throw TWCMapException("MapSDK is not authenticated.")
        }

        val mapOptions = TWCMapSDK.optionsHolder.get(TWCOptions.MapOptions) as MapOptions

        val sunApiKey = mapOptions.sunApiKey
        if (sunApiKey == null) throw TWCMapException("Missing required SUN API KEY to add or remove layers.")

        val id: String = localRadar.layerId

        // Validity reaches back observedMinutes from now and has no forward window.
        val options = SunRasterSourceOptions().apply {
            this.id = id
            this.validity = Validity(
                TimeSpan(0, 0, radarObservedLooping.observedMinutes.toLong(), 0, 0),
                TimeSpan(0, 0, 0, 0, 0)
            )
        }
        // Added to observedSources so that finishedLoadingTimes and the storyboard handlers read
        // its times.
        val radarSource = SunRasterSource(
            id,
            "priradSiteRadarRefl",
            sunApiKey,
            TWCMapSDK.httpClient,
            options
        ).also { observedSources.add(it) }

        val layer = RasterLayer(radarSource).apply { slidingEnabled = false }
        radarSource.apply {
            // The source first gets the filter that passes no times. The identity filter that
            // replaces the field takes effect only when isActive turns on.
            this.filter = timeRangeFilter
            timeRangeFilter = { sourceTimes -> sourceTimes }
            // Every change in the source's times rebuilds the animator storyboard.
            timesChangedObserver = changed.subscribe {
                configureAnimator()
            }
        }

        // National radar sources also trigger a rebuild, until clear().
        nRadar?.pangeaSources?.forEach { source ->
            nationalRadarObservers += source.changed.subscribe {
                configureAnimator()
            }
        }

        // The raster layer, arm overlay and marker overlay go into pangeaLayers in that order.
        // Only the raster layer is also tracked in observedLayers.
        pangeaSources.add(radarSource)
        pangeaLayers.add(layer)
        observedLayers.add(layer)

        pangeaLayers.add(OverlayLayer(sweepArmOverlaySource))
        pangeaLayers.add(OverlayLayer(radarMarkerOverlaySource))

        return pangeaLayers
    }

    /**
     * Adds nothing when the icon for the site's current online status is null.
     */
    private fun initLocalRadarIconImage() {
        val position = GeoPoint(localRadar.longitude, localRadar.latitude)
        val icon = localRadar.let {
            if (it.isOnline) it.onlineIcon
            else it.offlineIcon
        }
        if (icon != null) {
            val options = ImageStyleOptions()
                .withSource(localRadar.layerId)

            val style = ImageStyle(options)
            // The style's source key is layerId, the same key the icon bitmap is registered under
            // below.
            radarImageMarker =
                ImageMarker(position, OverlayOptions().withStyle(style))
            // The marker's feature carries the site data under the key LocalRadarLayer.
            val map = mapOf("LocalRadarLayer" to localRadar)
            radarImageMarker?.feature = PointFeature(position, map)

            mapboxViewport.images.add(localRadar.layerId, Image(icon))
            radarImageMarker?.let { radarMarkerOverlaySource.add(it) }
        }
    }

    /**
     * Holds a single zero-frame span and empty lists. updateUIAndCallback ignores configs whose
     * two lists are both empty, so returning this leaves the animator as it was.
     */
    internal fun getEmptyAnimationConfig(): AnimationConfig {
        return AnimationConfig(
            startTime = null,
            currTime = null,
            storyBoard = listOf(FrameSpan(0, TimeSpan())),
            observedForCallback = listOf(),
            futureForCallback = listOf()
        )
    }

    /**
     * True only when at least one observed source and one observed layer exist and every observed
     * source already has a time list.
     */
    internal fun finishedLoadingTimes(): Boolean {
        if (observedLayers.isEmpty() || observedSources.isEmpty()) return false
        observedSources.forEach { source -> if (source.currentSequence?.times == null) return false }
        return true
    }

    /**
     * Builds a three-span storyboard: the site's observed times, a zero-frame skip span and the
     * national future times. It also splits the display between layers: the national future layer
     * shows from the first future time on, and the site layer up to one millisecond before it.
     */
    internal fun handleLocalRadarAndNationalRadar(currentTimeUTC: Instant): AnimationConfig {
        if (!finishedLoadingTimes()) return getEmptyAnimationConfig()

        val radarRifList = mutableListOf<Instant>()
        // Times from every observed source are merged into one list, and times that are not
        // instants are dropped.
        observedSources.forEach { source ->
            source.currentSequence?.times?.let { times: List<DataTime> ->
                radarRifList.addAll(times.mapNotNull {
                    (it as? DataTimeInstant)?.instant
                })
            } ?: return@forEach
        }
        // Keeps at most 24 of the newest times, spaced at least five minutes apart, in ascending
        // order.
        val observedTimes = radarRifList.getLatest24EntryForObserved()
        if (observedTimes.isEmpty()) return getEmptyAnimationConfig()

        val observedForCallback = observedTimes.map { it.toEpochMilliseconds() }
        val observedTimeSpan = if (observedTimes.isNotEmpty()) TimeSpan(observedTimes.last() - observedTimes.first()) else TimeSpan()
        val observedFrameSpan = FrameSpan(observedTimes.size, observedTimeSpan)

        val radarGradientLayers = nRadar?.pangeaLayers?.filter {
            TWCMapSDKRasterLayer.isFutureLayer(it.id)
        }
        val radarFutureSource = (radarGradientLayers?.firstOrNull() as? RasterLayer)?.source as? SunRasterSource
        val radarFutureLayer =  radarGradientLayers?.firstOrNull() as? RasterLayer

        // Future window in milliseconds. A time counts only if it lies between now and
        // predictedMinutes ahead.
        val radarFutureMax = TWCMapSDKRasterLayerType.Radar.looping().predictedMinutes * 60000
        val futureAvailableTimes =  radarFutureSource?.currentSequence?.times?.mapNotNull {
            (it as? DataTimeInstant)?.instant
        }?.filter {
            val diff : Long = (it.toEpochMilliseconds() - currentTimeUTC.toEpochMilliseconds())
            diff <= radarFutureMax && diff >= 0
        }?.sorted() ?: listOf()

        // Future times must also be later than the last collected observed time and later than
        // now. They are then thinned to the predicted step size.
        val filteredFutureTimes = (
        if (radarRifList.isEmpty()) {
            futureAvailableTimes.filter { it > Instant.DISTANT_PAST }
        } else {
            futureAvailableTimes.filter {
              val lastObservedRif = radarRifList.last()
              it > lastObservedRif && it > currentTimeUTC
            }
        }).filteredTimes(TWCMapSDKRasterLayerType.Radar.looping().predictedStepSizeSeconds * 1000)

        filteredFutureTimes.firstOrNull()?.let { firstFutureTime: Instant ->
            radarFutureLayer?.setTimeRange(
                ComparableRange(firstFutureTime, Instant.DISTANT_FUTURE)
            )
            observedLayers.firstOrNull()?.let { observedLayer ->
                val nowRifMinusOne =
                    firstFutureTime - 1.toDuration(DurationUnit.MILLISECONDS)
                observedLayer.setTimeRange(
                    ComparableRange(
                        Instant.DISTANT_PAST,
                        nowRifMinusOne
                    )
                )
            }
        }

        val futureTimesForCallback: List<Long> = filteredFutureTimes.map { it.toEpochMilliseconds() }
        val futureFramesSpan = FrameSpan(filteredFutureTimes.size, if (filteredFutureTimes.isNotEmpty()) TimeSpan(filteredFutureTimes.last() - filteredFutureTimes.first()) else TimeSpan())
        val defaultValueBetweenLastObservedRifAndFutureTime = if (observedForCallback.isNotEmpty() && futureTimesForCallback.isNotEmpty()) TimeSpan(
            filteredFutureTimes.first() - observedTimes.last()
        ) else TimeSpan()
        // The skip span has no frames, but its duration covers the gap from the last observed time
        // to the first future time.
        val skipFrame = FrameSpan(0, defaultValueBetweenLastObservedRifAndFutureTime)
        val startTime: Instant = observedTimes.first()
        val currentFrame: Instant = observedTimes.last()
        val storyBoard = listOf(observedFrameSpan, skipFrame, futureFramesSpan)
        return AnimationConfig(startTime, currentFrame, storyBoard, observedForCallback, futureTimesForCallback)
    }

    /**
     * Uses only the national radar layers. Observed times are kept when they are no more than the
     * observed period plus one step before now, then thinned to the observed step, and future
     * times are chosen as in handleLocalRadarAndNationalRadar. Returns the empty config when
     * nRadar is null or no observed time qualifies.
     */
    internal fun handleNationalRadar(currentTimeUTC: Instant): AnimationConfig {
        val radarObservedLayers = nRadar?.pangeaLayers?.filter {
            TWCMapSDKRasterLayer.isObservedLayer(it.id)
        }
        val radarObservedSource = (radarObservedLayers?.firstOrNull() as? RasterLayer)?.source as? SunRasterSource
        val radarObservedLayer =  radarObservedLayers?.firstOrNull() as? RasterLayer

        val radarObservedLooping = TWCMapSDKRasterLayerType.Radar.looping()
        // observed period plus one extra step
        val radarObservedMax = (radarObservedLooping.observedMinutes * 60000) + (radarObservedLooping.observedStepSizeSeconds * 1000)
        val allObservedTimes: List<Instant> = radarObservedSource?.currentSequence?.times?.mapNotNull {
            (it as? DataTimeInstant)?.instant
        }?.filter {
            val diff : Long = (currentTimeUTC.toEpochMilliseconds() - it.toEpochMilliseconds())
            diff <= radarObservedMax
        }?.sorted() ?: listOf()
        if (allObservedTimes.isNotEmpty()){
            // Thinning runs on the sorted list, so each kept time is at least one observed step
            // after the kept time before it.
            val observedTimes = allObservedTimes.filteredTimes(
                TWCMapSDKRasterLayerType.Radar.looping().observedStepSizeSeconds * 1000)
            val observedForCallback = observedTimes.map { it.toEpochMilliseconds() }
            val observedTimeSpan = if (observedTimes.isNotEmpty()) TimeSpan(observedTimes.last() - observedTimes.first()) else TimeSpan()
            val observedFrameSpan = FrameSpan(observedTimes.size, observedTimeSpan)

            val radarGradientLayers = nRadar?.pangeaLayers?.filter {
                TWCMapSDKRasterLayer.isFutureLayer(it.id)
            }
            val radarFutureSource = (radarGradientLayers?.firstOrNull() as? RasterLayer)?.source as? SunRasterSource
            val radarFutureLayer =  radarGradientLayers?.firstOrNull() as? RasterLayer

            val radarFutureMax = TWCMapSDKRasterLayerType.Radar.looping().predictedMinutes * 60000
            val futureAvailableTimes =  radarFutureSource?.currentSequence?.times?.mapNotNull {
                (it as? DataTimeInstant)?.instant
            }?.filter {
                val diff : Long = (it.toEpochMilliseconds() - currentTimeUTC.toEpochMilliseconds())
                diff <= radarFutureMax && diff >= 0
            }?.sorted() ?: listOf()

            val filteredFutureTimes = (
            if (allObservedTimes.isEmpty()) {
                futureAvailableTimes.filter { it > Instant.DISTANT_PAST }
            } else {
                futureAvailableTimes.filter {
                    val lastObservedRif = allObservedTimes.last()
                    it > lastObservedRif && it > currentTimeUTC
                }
            }).filteredTimes(TWCMapSDKRasterLayerType.Radar.looping().predictedStepSizeSeconds * 1000)

            filteredFutureTimes.firstOrNull()?.let { firstFutureTime: Instant ->
                radarFutureLayer?.setTimeRange(
                    ComparableRange(firstFutureTime, Instant.DISTANT_FUTURE)
                )
                val nowRifMinusOne =
                    firstFutureTime - 1.toDuration(DurationUnit.MILLISECONDS)
                // Same split as in the combined handler, but applied to the national observed
                // layer instead of the site layer.
                radarObservedLayer?.setTimeRange(
                    ComparableRange(Instant.DISTANT_PAST,nowRifMinusOne))
            }
            val futureTimesForCallback: List<Long> = filteredFutureTimes.map { it.toEpochMilliseconds() }
            val futureFramesSpan = FrameSpan(filteredFutureTimes.size, if (filteredFutureTimes.isNotEmpty()) TimeSpan(filteredFutureTimes.last() - filteredFutureTimes.first()) else TimeSpan())
            val defaultValueBetweenLastObservedRifAndFutureTime = if (observedForCallback.isNotEmpty() && futureTimesForCallback.isNotEmpty()) TimeSpan(
                filteredFutureTimes.first() - observedTimes.last()
            ) else TimeSpan()
            val skipFrame = FrameSpan(0, defaultValueBetweenLastObservedRifAndFutureTime)
            val startTime: Instant =  observedTimes.first()
            val currentFrame: Instant =  observedTimes.last()
            // The trailing empty span makes the storyboard four spans long. calculateDisplayFrame
            // and isFuture rely on that length.
            val storyBoard = listOf(observedFrameSpan, skipFrame, futureFramesSpan, FrameSpan(0, TimeSpan()))
            return AnimationConfig(startTime, currentFrame, storyBoard, observedForCallback, futureTimesForCallback)
        }
        return getEmptyAnimationConfig()
    }

    /**
     * Used when the site is active without national radar, and gives a single observed span with
     * no future times. An inactive site always gets the empty config.
     */
    internal fun handleLocalRadar(): AnimationConfig {
        if (isActive) {
            if (!finishedLoadingTimes()) return getEmptyAnimationConfig()

            val radarRifList = mutableListOf<Instant>()
            observedSources.forEach { source ->
                source.currentSequence?.times?.let { times: List<DataTime> ->
                    radarRifList.addAll(times.mapNotNull {
                        (it as? DataTimeInstant)?.instant
                    })
                } ?: return@forEach
            }
            val observedTimes = radarRifList.getLatest24EntryForObserved()
            if (observedTimes.isEmpty()) return getEmptyAnimationConfig()

            val observedForCallback = observedTimes.map { it.toEpochMilliseconds() }
            val observedTimeSpan = if (observedTimes.isNotEmpty()) TimeSpan(observedTimes.last() - observedTimes.first()) else TimeSpan()
            val observedFrameSpan = FrameSpan(observedTimes.size, observedTimeSpan)

            val startTime: Instant = observedTimes.first()
            val currentFrame: Instant = observedTimes.last()
            val storyBoard = listOf(observedFrameSpan)
            return AnimationConfig(startTime, currentFrame, storyBoard, observedForCallback, listOf())
        }
        return getEmptyAnimationConfig()
    }

    /**
     * Each call launches a new computation. The handler runs on Dispatchers.Default, and the
     * result is applied back on Main. An active site with nRadar uses the combined handler, an
     * active site without it the local-only handler, and an inactive site the national handler.
     */
    internal fun configureAnimator() {
        scope.launch {
            mapboxViewport.animator.slidingEnabled = false
            val localRadarLayer = this@LocalRadarLayer
            // currentTime is read once, so every window and filter in the chosen handler compares
            // against the same instant.
            currentTime.let { now ->
               val animationConfig =  withContext(Dispatchers.Default) {
                    if (localRadarLayer.isActive) {
                        if (localRadarLayer.nRadar != null) localRadarLayer.handleLocalRadarAndNationalRadar(now)
                        else localRadarLayer.handleLocalRadar()
                    } else {
                        localRadarLayer.handleNationalRadar(now)
                    }
                }
                updateUIAndCallback(animationConfig)
            }
        }
    }

    private fun updateUIAndCallback(animationConfig: AnimationConfig) {
        // While another site is active, only that site sets the map's one animator and the
        // callback.
        if (!isActive && (parentLayer as? TWCMapSDKLocalRadarLayer)?.activeRadar != null) return
        val animator = mapboxViewport.animator
        if (animationConfig.observedForCallback.isNotEmpty() || animationConfig.futureForCallback.isNotEmpty()) {

            animationConfig.startTime?.let {
                animator.startTime = it
            }

            animator.storyBoard = animationConfig.storyBoard

            animationConfig.currTime?.let {
                // Moves the playhead to the frame nearest the last observed time.
                animator.playhead.move(animator.findFrame(it, Round.NEAREST))
            }

            (parentLayer as? TWCMapSDKLocalRadarLayer)?.callback?.onAnimatorDataCallback(
                AnimatorData(animationConfig.futureForCallback, animationConfig.observedForCallback)
            )

            // attach then rebinds state to the new storyboard, formatting times with the device's
            // time format.
            val timeFormat = android.text.format.DateFormat.getTimeFormat(context)
            attach(animator, timeFormat)
        }
    }

    /**
     * Walks the times newest first, keeps the newest, then keeps each older time at least 300000
     * ms before the last kept one. It stops at 24 and returns the result oldest first. Example:
     * times at minutes 0, 3, 5 and 9 keep 9, skip 5 (4 minutes), keep 3 (6 minutes) and skip 0 (3
     * minutes), giving [3, 9].
     */
    private fun List<Instant>.getLatest24EntryForObserved() : List<Instant>{
        var lastCountableTime: Instant? = null
        val countableTimes = mutableListOf<Instant>()
        sortedDescending().iterator().run {
            while (hasNext()) {
                val timeToCheck = next()
                if (lastCountableTime == null) {
                    countableTimes.add(timeToCheck)
                    lastCountableTime = timeToCheck
                } else if ((lastCountableTime!!.toEpochMilliseconds() - timeToCheck.toEpochMilliseconds()) >= 300000L) { //Add a time only if it's at least 5 min away from the last time
                    countableTimes.add(timeToCheck)
                    lastCountableTime = timeToCheck
                }

                if (countableTimes.count() >= 24) {
                    break
                }
            }
        }
        return countableTimes.sorted()
    }

    private fun stateChange() {
        // Each state is pushed to the parent's animatorInfoState and animatorProgressState. Future
        // frames show the national radar at this layer's opacity, and other frames hide it. The
        // subscription lives in animatorObservers, so the next attach or clear disposes it.
        animatorObservers += stateChanged.subscribe {
            (parentLayer as? TWCMapSDKLocalRadarLayer)?.animatorInfoState?.value = it
            (parentLayer as? TWCMapSDKLocalRadarLayer)?.animatorProgressState?.value = it.progress

            if (it.isFuture()) {
                nRadar?.opacity = opacity
            } else {
                nRadar?.opacity = 0.0
            }

            val message: String =
                "MapAnimation -> TotalFrames[" + it.frameCount + "], CurrentFrame[" + it.frameNumber + "], At[" + it.time + "], HavingProgress[" + it.progress + "], Playing[" + it.isPlaying + "]"

            // The summary line is logged only when Info-level logging is enabled.
            if (TWCMapSDK.isLogEnabled(TWCLogLevel.Info)) {
                Log.i("MapSDKv2", LocalRadarLayer::class.java.simpleName + ": " + message)
            }
        }
    }

    /**
     * Reads the map animator's storyboard, not one stored in the state.
     */
    private fun AnimatorInfo.isFuture(): Boolean {
        val storyBoard = mapboxViewport.animator.storyBoard
        // four spans: observed, skip, future and a trailing empty span
        if (storyBoard.size > 3) return true
        // three spans: observed, skip, future; the frame lies past the observed part
        if (storyBoard.size > 2 && this.frameNumber > (storyBoard[0].frames + storyBoard[1].frames)) {
           return true
        }
        return false
    }

    /**
     * Keeps the first time, then each time at least durationMS away from the last kept one.
     * Callers pass sorted lists, so this thins them to the step size. Example: minutes 0, 2, 5 and
     * 6 with a 5-minute duration keep 0 and 5. An empty list comes back unchanged.
     */
    private fun List<Instant>.filteredTimes(durationMS: Int): List<Instant> {
        var lastCountableTime: Instant? = null
        val countableTimes = mutableListOf<Instant>()
        iterator().run {
            while (hasNext()) {
                val timeToCheck = next()
                if (timeToCheck == first()) {
                    countableTimes.add(first())
                    lastCountableTime = first()
                } else if (abs((lastCountableTime?.toEpochMilliseconds()
                        ?: 0L) - timeToCheck.toEpochMilliseconds()) >= durationMS
                ) { //Add a time only if it's at least durationMS away from the last time
                    countableTimes.add(timeToCheck)
                    lastCountableTime = timeToCheck
                }
            }
        }
        return if (countableTimes.isNotEmpty()) countableTimes else this
    }

    /**
     * A transition that is not playing is resumed where it stopped. Without one, a looping
     * 0-to-360 degree transition over sweepArmSeconds is created and started.
     */
    internal fun rotateSweepingArm() {
        val options = ImageStyleOptions()
            .withSource("SweepingArmImage" + localRadar.siteId)
            .withAnchor(Anchor.BOTTOM_LEFT)
            .withScale(currentScale)
        transition?.let {
            if (!it.isPlaying) {
                it.resume()
            }
        } ?: run {
            val duration = TimeSpan(seconds = sweepArmSeconds)
            // Each step rereads currentScale, so zoom changes apply while the arm turns.
            transition = DoubleTransition(0.0, listOf(KeyFrame(duration, 360.0)), false, null) {
                val style = ImageStyle(
                    options
                        .withRotation(it)
                        .withScale(currentScale)
                        .withOpacity(1.0)
                )
                sweepArmMarker?.style = style
            }
            transition?.setLoopingEnabled(true)
            transition?.start()
        }
    }

    /**
     * Stops the transition and makes the arm transparent at its current rotation, so it reappears
     * at the same angle.
     */
    private fun hideSweepingArm() {
        transition?.stop()
        val options = ImageStyleOptions()
            .withSource("SweepingArmImage" + localRadar.siteId)
            .withAnchor(Anchor.BOTTOM_LEFT)
            .withScale(currentScale)

        val style = ImageStyle(options
            .withRotation((sweepArmMarker?.style as? ImageStyle)?.rotation ?: 0.0)
            .withOpacity(0.0))
        sweepArmMarker?.style = style
    }

    /**
     * While the map animator plays, each frame change hides the arm. When the animator is stopped
     * and this layer has no parentLayer, the arm is shown at its last rotation and the transition
     * resumes.
     */
    private fun handleFrameChange() {
        this.frameChangedListener = mapboxViewport.animator.frameChanged.subscribe {
            if (mapboxViewport.animator.isPlaying) {
               hideSweepingArm()
            } else {
                Log.e("LocalRadar-FrameChange", "true")
                if (parentLayer == null){
                val sweepArmOptions = ImageStyleOptions()
                    .withSource("SweepingArmImage" + localRadar.siteId)
                    .withAnchor(Anchor.BOTTOM_LEFT)
                    .withScale(currentScale)

                val sweepArmStyleOptions = sweepArmOptions
                    .withRotation((sweepArmMarker?.style as? ImageStyle)?.rotation ?: 0.0)
                    .withOpacity(1.0)

                val style = ImageStyle(sweepArmStyleOptions)
                sweepArmMarker?.style = style
                transition?.resume()}
            }
        }
    }

    private fun setZoomObserver() {
        // The new scale takes effect in the next arm style built by the transition or by the show
        // and hide code.
        this.zoomObserver = mapboxViewport.zoomed.subscribe {
            scaleSweepArmLength(localRadar, mapboxViewport.zoomLevel)
        }
    }

    /**
     * Sets currentScale so the arm image's width spans the site's range on screen. It takes the
     * pixel distance from the site to the point rangeOverGround kilometers away at bearing 0.0,
     * multiplies it by display density and divides by the bitmap width. Example: 150 px at density
     * 2 over a 300 px wide bitmap gives 1.0.
     */
    internal fun scaleSweepArmLength(localRadar: LocalRadarData, zoom: Double) {
        val radarLocation = GeoPoint(localRadar.longitude, localRadar.latitude)

        val pixelWidth = sweepingArmImage.width
        val radarInPixels = MercatorProjection.convertToPixel(radarLocation, zoom)
        val metersToRadius = radarLocation.calculateDestination(0.0, fromKilometers(localRadar.rangeOverGround))
        val destinationInPixels = MercatorProjection.convertToPixel(metersToRadius, zoom)
        val metrics = context.resources.displayMetrics
        currentScale = (hypot(radarInPixels.x - destinationInPixels.x, radarInPixels.y - destinationInPixels.y) * metrics.density) / pixelWidth
    }

    /**
     * Registers the arm bitmap under SweepingArmImage plus siteId, the key every arm style in this
     * class uses. It then places the marker at the site and adds the arm overlay source to
     * pangeaSources.
     */
    private fun initSweepArm() {
        val options = ImageStyleOptions()
            .withSource("SweepingArmImage" + localRadar.siteId)
            .withAnchor(Anchor.BOTTOM_LEFT)
            .withScale(currentScale)

        val style = ImageStyle(options)
        mapboxViewport.images.add("SweepingArmImage" + localRadar.siteId, Image(sweepingArmImage))
        val position = GeoPoint(localRadar.longitude, localRadar.latitude)
        sweepArmMarker = ImageMarker(position, OverlayOptions().withStyle(style))
        sweepArmMarker?.let { sweepArmOverlaySource.add(it) }
        pangeaSources.add(sweepArmOverlaySource)
    }

    /**
     * Disposes subscriptions and stops work, but does not remove layers, images or markers and
     * does not reset isActive.
     */
    internal override fun clear() {
        try {
            // Stops the storyboard computations of configureAnimator; the scope stays usable for a
            // later setupLayer.
            scope.coroutineContext.cancelChildren()
        } catch (e: Throwable) {
            Log.e("MapSDKv2", "error cancelling scope: ${e.message}")
        }
        zoomObserver?.dispose()
        frameChangedListener?.dispose()
        timesChangedObserver?.dispose()
        nationalRadarObservers.clear()
        animatorObservers.clear()
        // The transition object is kept, so a later rotateSweepingArm reuses it rather than
        // building a new one.
        transition?.stop()
    }

    companion object
}
