/*
 * Builds a weather raster layer from observed and future SUN products and drives an Animator
 * across their frame times. setupLayer creates one SunRasterSource and RasterLayer per product and
 * records them in the base class collections. attach binds an Animator and mirrors its events into
 * an AnimatorInfo state that stateChanged publishes. configureAnimator filters each source's times
 * to a looping window and splits the two layers at the first future time. It then builds a
 * storyboard of observed, transition and future frame groups for the animation mode, and reports
 * the times to the callback. layerChanged, set by setupLayer and by removals, makes the next
 * configuration move the playhead once.
 */
package com.weather.mapsdk.layers

import android.util.Log

import com.weather.mapsdk.TWCMapSDK
import com.weather.mapsdk.TWCMapView
import com.weather.mapsdk.container.AnimatorData
import com.weather.mapsdk.container.AnimatorInfo
import com.weather.mapsdk.enums.AnimatorInfoStateSourceType
import com.weather.mapsdk.enums.TWCLogLevel
import com.weather.mapsdk.enums.TWCMapSDKAnimationMode
import com.weather.mapsdk.enums.TWCMapSDKRasterLayerType
import com.weather.mapsdk.enums.TWCOptions
import com.weather.mapsdk.exception.TWCMapException
import com.weather.mapsdk.props.MapOptions
import com.weather.pangea.core.ComparableRange
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.Round
import com.weather.pangea.core.TriggerableEventSource
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event
import com.weather.pangea.data.DataTimeInstant
import com.weather.pangea.layer.raster.RasterLayer
import com.weather.pangea.source.raster.SunRasterSource
import com.weather.pangea.time.Animator
import com.weather.pangea.time.FrameSpan
import com.weather.pangea.time.TimeSpan
import com.weather.pangea.time.currentTime

import java.text.DateFormat

import kotlin.math.abs
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.datetime.Instant

class TWCMapSDKRasterLayer(
    val type: TWCMapSDKRasterLayerType
) : TWCMapSDKLayer() {

    /**
     * state is delegated to this source, so each assignment of a copy is published to stateChanged
     * listeners.
     */
    private val stateSource: TriggerableEventSource<AnimatorInfo> = createEventSource()
    private var state by event(stateSource, AnimatorInfo())
    private var callback: AnimatorDataCallback? = null

    internal fun configureAnimator(
        layerInfo: TWCMapSDKRasterLayerType,
        obsLayer: SunRasterSource?,
        obsRasterLayer: RasterLayer?,
        futLayer: SunRasterSource?,
        futRasterLayer: RasterLayer?,
        animationMode: TWCMapSDKAnimationMode = mapView?.animationMode ?: TWCMapSDKAnimationMode.COMBINED,
        isLayerRemoval: Boolean = false
    ) {
        // A product group blocks configuration only when it has products and its source is null or
        // not yet ready; an empty group never blocks, and an early return leaves the animator
        // untouched.
        if ((layerInfo.observedProducts().isNotEmpty() && obsLayer?.isReady != true) || (layerInfo.futureProducts().isNotEmpty() && futLayer?.isReady != true)) {
            val message = "MapAnimation -> Not ready ${layerInfo.displayName()}"
            if (TWCMapSDK.isLogEnabled(TWCLogLevel.Info)) {
                Log.i("MapSDKv2", "${TWCMapSDKRasterLayer::class.java.simpleName}: $message")
            }
            return
        }

        animator?.slidingEnabled = false

        val currentTime = currentTime
        // One extra step widens the observed window: 60 observed minutes with a 300 s step give
        // 3,600,000 + 300,000 = 3,900,000 ms.
        val observedTimeMs = layerInfo.looping().observedMinutes * 60000 + layerInfo.looping().observedStepSizeSeconds * 1000
        val futureTimeMs = layerInfo.looping().predictedMinutes * 60000

        // On removal, a zero window on either side leaves the animator as it is; otherwise
        // layerChanged makes the playhead jump to the focused time below.
        if (isLayerRemoval && (observedTimeMs == 0 || futureTimeMs == 0)) return
        else if (isLayerRemoval) layerChanged = true

        //Filter observed times
        val availObservedTimes = obsLayer?.currentSequence?.times?.mapNotNull { (it as? DataTimeInstant)?.instant } ?: listOf()
        // Only times that are at most observedTimeMs old survive, and times ahead of now pass too
        // because their difference is negative. Sorting ascending makes first() and last() the
        // window bounds.
        val filteredObservedTimes = availObservedTimes.filter { currentTime.toEpochMilliseconds() - it.toEpochMilliseconds() <= observedTimeMs }.sorted()
        val observedTimes = filteredTimes(layerInfo, filteredObservedTimes, layerInfo.looping().observedStepSizeSeconds * 1000)

        // first() and last() throw NoSuchElementException on an empty list, which becomes a group
        // of zero frames with an empty span.
        val observedStoryboardFrame = try {
            FrameSpan(
                observedTimes.size, TimeSpan(observedTimes.last() - observedTimes.first())
            )
        } catch (ex: NoSuchElementException) {
            FrameSpan(
                observedTimes.size, TimeSpan()
            )
        }

        //Filter predicted times
        val availableFutureTimes = futLayer?.currentSequence?.times?.mapNotNull { (it as? DataTimeInstant)?.instant } ?: listOf()
        // Keeps times from now up to futureTimeMs ahead. When observed times exist, a time must
        // also fall after the latest unthinned observed time and after now; otherwise the
        // DISTANT_PAST test keeps every time.
        val filteredFutureTimes  =availableFutureTimes
            .filter { it.toEpochMilliseconds() - currentTime.toEpochMilliseconds() <= futureTimeMs && it.toEpochMilliseconds() - currentTime.toEpochMilliseconds() >= 0L }
            .sorted()
            .filter { if (filteredObservedTimes.isEmpty()) { it > Instant.DISTANT_PAST } else { it > filteredObservedTimes.last() && it > currentTime } }
        val futureTimes = filteredTimes(layerInfo, filteredFutureTimes, layerInfo.looping().predictedStepSizeSeconds * 1000)
        // The first future frame splits the layers: the future layer shows from it onward, and the
        // observed layer ends 1 ms earlier, so the two never draw at the same instant.
        futureTimes.firstOrNull()?.let {
            futRasterLayer?.also { layer -> layer.setTimeRange(ComparableRange(it, Instant.DISTANT_FUTURE)) }
            obsRasterLayer?.also { layer -> layer.setTimeRange(ComparableRange(Instant.DISTANT_PAST, it - 1.toDuration(DurationUnit.MILLISECONDS))) }
        }

        // The gap between the last observed and first future frame becomes a zero-frame group
        // carrying only time. For example, 12:00 and 12:10 give a 10-minute transition.
        val transitionSpan = if (observedTimes.isNotEmpty() && futureTimes.isNotEmpty()) {
            TimeSpan(
                futureTimes.first() - observedTimes.last(),
            )
        } else {
            TimeSpan()
        }

        val transitionFrame = FrameSpan(
            0,
            transitionSpan
        )

        val futureStoryboardFrame = try {
            FrameSpan(
                futureTimes.size, TimeSpan(futureTimes.last() - futureTimes.first())
            )
        } catch (ex: NoSuchElementException) {
            FrameSpan(
                futureTimes.size, TimeSpan()
            )
        }

        val futureArray: MutableList<Long> = mutableListOf()
        val observedArray: MutableList<Long> = mutableListOf()
        val storyboard: List<FrameSpan>?
        val startTime: Instant?
        var focusedTime: Instant? = null

        // The animation mode only matters when both sides have frames; otherwise whichever side
        // exists is animated alone.
        if (observedTimes.isNotEmpty() && futureTimes.isNotEmpty()) {
            when (animationMode) {
                TWCMapSDKAnimationMode.PAST -> { // Add Past Frames Only
                    storyboard = listOf(observedStoryboardFrame)
                    startTime = observedTimes.first()
                    focusedTime = observedTimes.last()
                    observedArray.addAll(observedTimes.map { it.toEpochMilliseconds() })
                }

                TWCMapSDKAnimationMode.FUTURE -> { // Add Future Frames Only
                    storyboard = listOf(futureStoryboardFrame)
                    startTime = futureTimes.first()
                    focusedTime = futureTimes.first()
                    futureArray.addAll(futureTimes.map { it.toEpochMilliseconds() })
                }

                // COMBINED starts at the oldest observed frame and focuses the latest observed
                // one, which sits just before the transition.
                TWCMapSDKAnimationMode.COMBINED -> {
                    storyboard = listOf(observedStoryboardFrame, transitionFrame, futureStoryboardFrame)
                    startTime = observedTimes.first()
                    focusedTime = observedTimes.last()
                    futureArray.addAll(futureTimes.map { it.toEpochMilliseconds() })
                    observedArray.addAll(observedTimes.map { it.toEpochMilliseconds() })
                }
            }
        } else if (observedTimes.isEmpty() && futureTimes.isNotEmpty()) {
            storyboard = listOf(futureStoryboardFrame)
            startTime = futureTimes.first()
            focusedTime = futureTimes.first()
            futureArray.addAll(futureTimes.map { it.toEpochMilliseconds() })
        } else if (observedTimes.isNotEmpty()) { // Add Observed Nowcast
            Log.e("ObsSizeMapSDK", "${observedTimes.size}")
            storyboard = listOf(observedStoryboardFrame)
            startTime = observedTimes.first()
            focusedTime = observedTimes.last()
            observedArray.addAll(observedTimes.map { it.toEpochMilliseconds() })
        } else {
            // With no frames at all, the null storyboard and start time make the assignments below
            // throw, but only when an animator is attached, because a safe-call assignment skips
            // its right side on a null receiver.
            storyboard = null
            startTime = null
        }

        // The callback fires before the animator is updated, even when both lists are empty.
        callback?.onAnimatorDataCallback(AnimatorData(futureArray, observedArray))

        animator?.startTime = startTime ?: throw UninitializedPropertyAccessException("lateinit property startTime has not been initialized")
        animator?.storyBoard = storyboard ?: throw UninitializedPropertyAccessException("lateinit property storyboard has not been initialized")

        // The playhead moves only once per layer change, to the frame nearest focusedTime; later
        // reconfigurations leave it where the user or playback put it.
        if (focusedTime != null && layerChanged) {
            layerChanged = false
            animator?.findFrame(focusedTime, Round.NEAREST)?.let { f ->
                animator?.playhead?.move(f)
            }
        }
    }

    /**
     * Authentication is checked before the options, and a missing SUN key or product set throws
     * TWCMapException before any source is built.
     */
    internal override fun setupLayer() : MutableList<RasterLayer> {
        // Marks the next configureAnimator call to reposition the playhead.
        layerChanged = true
        // Ensure we are authenticated
        if (!TWCMapSDK.isAuthenticated) throw TWCMapException("MapSDK is not authenticated.")
        // Check for SUN API key and SUN Product Set in MapOptions
        val mapOptions = TWCMapSDK.optionsHolder[TWCOptions.MapOptions] as MapOptions
        val sunApiKey = mapOptions.sunApiKey ?: throw TWCMapException("Missing required SUN API KEY to add or remove layers.")
        val sunProductSet = mapOptions.sunProductSet ?: throw TWCMapException("Missing required SUN PRODUCT SET to add or remove layers.")

        // Setup Observed Layers
        val rasterLayers = mutableListOf<RasterLayer>()
        val sunRasterSources = mutableListOf<SunRasterSource>()

        type.observedProducts().forEach {
            val source = SunRasterSource(
                productId = it,
                productSet = sunProductSet,
                apiKey = sunApiKey,
                httpClient = TWCMapSDK.httpClient,
                options = type.options()
            )
            // The obs_ and fut_ prefixes let isObservedLayer and isFutureLayer tell the layers
            // apart by ID alone.
            val layerId = createObservedLayerId(it, type)
            val layer = RasterLayer(
                source,
                true,
                layerId,
                0.9
            )
            sunRasterSources += source
            rasterLayers += layer
        }

        // Setup Future Layers
        type.futureProducts().forEach {
            val futureSource = SunRasterSource(
                productId = it,
                productSet = sunProductSet,
                apiKey = sunApiKey,
                httpClient = TWCMapSDK.httpClient,
                options = type.options()
            )
            sunRasterSources += futureSource

            // For this type only, every change of the source re-picks the first sequence holding
            // enough frames at or after the current time; if none qualifies, currentSequence stays
            // as it was.
            if (type == TWCMapSDKRasterLayerType.RadarFcst24hr) {
                // Pick the first sequence holding enough upcoming frames
                futureSource.changed += {
                    for (sequence in futureSource.sequences) {
                        // Frames per window times five: 60 predicted minutes with a 300 s step
                        // give 60 / 5 = 12, so 60 frames are required.
                        val requiredFrames = (type.looping().predictedMinutes / (type.looping().predictedStepSizeSeconds / 60)) * 5
                        if (sequence.times.filter { it >= currentTime }.size >= requiredFrames) {
                            futureSource.currentSequence = sequence
                            break
                        }
                    }
                }
            }

            val layerId = createFutureLayerId(it, type)

            val layer = RasterLayer(
                futureSource,
                true,
                layerId,
                0.9
            )

            rasterLayers += layer
        }

        // The returned list holds the observed layers first, then the future ones, matching the
        // order in the base class list.
        pangeaSources.addAll(sunRasterSources)
        pangeaLayers.addAll(rasterLayers)

        return rasterLayers
    }

    /**
     * Until attach runs, animator is null, and every safe call on it in configureAnimator does
     * nothing.
     */
    internal fun attach(animator: Animator, dateFormat: DateFormat) {
        this.animator = animator
        this.animator?.playRate = TimeSpan(milliseconds = 150)
        // Keeps an existing dwell rate from the animator and falls back to 150 ms when it has
        // none.
        val dwellRate = TimeSpan(milliseconds = animator.dwellRate?.totalMilliseconds?.toLong() ?: 150)
        this.animator?.dwellRate = dwellRate
        // frameCount below subtracts the second storyboard group, the transition group in
        // COMBINED, so those frames are not counted; with fewer groups getOrNull gives null and
        // nothing is subtracted.
        animator.slidingEnabled = false
        // Initialize State
        state = state.copy(
            time = dateFormat.format(animator.time.toEpochMilliseconds()),
            timeMillis = animator.time.toEpochMilliseconds(),
            frameNumber = calculateDisplayFrame(animator.playhead.frame, animator.storyBoard),
            frameCount = animator.length - (animator.storyBoard.getOrNull(1)?.frames ?:0),
            progress = frameToProgress(animator.playhead.frame, animator.storyBoard),
            stateSourceType = AnimatorInfoStateSourceType.ATTACH
        )

        // Two copies mean two publications per tick; the first carries the new time string with
        // the previous source type.
        animator.timeChanged += {
            state = state.copy(time = dateFormat.format(it.time.toEpochMilliseconds()))
            state = state.copy(
                timeMillis = it.time.toEpochMilliseconds(),
                stateSourceType = AnimatorInfoStateSourceType.TIME_CHANGED
            )
        }

        // Frame changes recompute the display frame and progress from the storyboard that is
        // current at that moment.
        animator.frameChanged += { frame ->
            state = state.copy(
                time = dateFormat.format(animator.time.toEpochMilliseconds()),
                timeMillis = animator.time.toEpochMilliseconds(),
                frameNumber = calculateDisplayFrame(frame, animator.storyBoard),
                progress = frameToProgress(frame, animator.storyBoard),
                stateSourceType = AnimatorInfoStateSourceType.FRAME_CHANGED
            )
        }

        animator.playhead.lengthChanged += { length ->
            state = state.copy(
                frameCount = length - (animator.storyBoard.getOrNull(1)?.frames ?: 0),
                stateSourceType = AnimatorInfoStateSourceType.LENGTH_CHANGED
            )
        }

        // Null dwell values are ignored, and the source type is left as it was.
        animator.dwellRateChanged += {
            it.value?.let { dwellRate ->
                state = state.copy(
                    dwellRate = dwellRate.inWholeMilliseconds
                )
            }
        }

        animator.started += {
            state = state.copy(
                isPlaying = true,
                stateSourceType = AnimatorInfoStateSourceType.STARTED
            )
        }

        animator.stopped += {
            state = state.copy(
                isPlaying = false,
                stateSourceType = AnimatorInfoStateSourceType.STOPPED
            )
        }

        // state outlives earlier attach calls, so a layer that was playing resumes playback on the
        // new animator.
        if (state.isPlaying) {
            animator.play()
        }
    }

    internal fun setMapViewReference(mapView: TWCMapView) {
        this.mapView = mapView
    }

    internal override fun clear() {

    }

    /**
     * Set by setupLayer and by removals, and cleared once configureAnimator has moved the
     * playhead.
     */
    private var layerChanged = false
    private var animator: Animator? = null

    internal val stateChanged: EventSource<AnimatorInfo>
        get() = stateSource

    val animatorInfoState = MutableStateFlow<AnimatorInfo?>(null)
    val animatorProgressState = MutableStateFlow(0f)
    /**
     * Supplies the default animation mode for configureAnimator; without it COMBINED is used.
     */
    private var mapView: TWCMapView? = null

    /**
     * Keeps the first time, then each time at least offset ms after the last kept one. With times
     * at 0, 2, 5 and 7 minutes and a 5-minute offset, only 0 and 5 remain. The fallback to the
     * input only applies when the input is empty.
     */
    private fun filteredTimes(layerInfo: TWCMapSDKRasterLayerType, times: List<Instant>, offset: Int): List<Instant> {
        val filteredTimes = mutableListOf<Instant>()
        var prevTime: Instant? = null

        times.forEach { currentTime ->
            if (currentTime == times.first()) {
                filteredTimes += times.first()
                prevTime = times.first()
            } else {
                if (abs((prevTime?.toEpochMilliseconds() ?: 0) - currentTime.toEpochMilliseconds()) >= offset) {
                    filteredTimes += currentTime
                    prevTime = currentTime
                }
            }
        }

        return filteredTimes.ifEmpty { times }
    }

    /**
     * Frames are counted from 1. With groups of 5, 0 and 6 frames, frame 3 gives (3-1)/4/2 = 0.25;
     * frame 8 passes the first two groups (total 5) and lands in the third with f = 3, giving 0.5
     * + 3/6/2 = 0.75; frame 11 gives 1.0. Frames past the end return 0.
     */
    private fun frameToProgress(frame: Int, storyBoard: List<FrameSpan>): Float {
        // Progress is only calculated for the three-group storyboard of COMBINED; any other shape
        // reports 0.
        if (storyBoard.size != 3) return 0f

        var prevGroupFrames = 0
        var totalFrames = 0

        storyBoard.forEachIndexed { index, group ->
            val f = frame - prevGroupFrames
            totalFrames += group.frames
            if (frame > totalFrames) {
                prevGroupFrames = totalFrames
            } else {
                return when (index) {
                    // The first group maps to 0..0.5 and the third to 0.5..1; the transition group
                    // sits at 0.5. A first group of one frame gives 0.
                    0 -> ((f-1).toFloat() / (group.frames-1).coerceAtLeast(1)) / 2
                    2 -> 0.5f + (f.toFloat() / group.frames / 2)
                    else -> 0.5f
                }
            }
        }
        return 0f
    }

    /**
     * Only four-group storyboards are remapped. With groups of 5, 2, 6 and so on, frame 6 falls in
     * the second group and shows as 5, holding the last frame of the first group, and frame 9
     * shows as 9 - 2 = 7.
     */
    private fun calculateDisplayFrame(frame: Int, storyboard: List<FrameSpan>): Int {
        if (storyboard.size != 4) return frame


        var prevGroupFrames = 0
        var totalFrames = 0

        storyboard.forEachIndexed { index, group ->
            val f = frame - prevGroupFrames
            totalFrames += group.frames
            if (frame > totalFrames) {
                prevGroupFrames = totalFrames
            } else {
                return when (index) {
                    0 -> frame
                    1 -> frame - f
                    else -> frame - storyboard[1].frames
                }
            }
        }

        return frame
    }

    /**
     * Receives the future and observed frame times each time the animator is configured.
     */
    fun interface AnimatorDataCallback {
        fun onAnimatorDataCallback(animatorData: AnimatorData)
    }

    /**
     * Only one callback is held; setting another replaces the previous one.
     */
    fun setAnimatorDataCallback(callback: AnimatorDataCallback) {
        this.callback = callback
    }

    companion object {
        /**
         * IDs join the prefix, the product key and the enum name, for example
         * obs_<product>_RadarFcst24hr.
         */
        internal fun createObservedLayerId(productKey: String, layerType: TWCMapSDKRasterLayerType) = "obs_${productKey}_${layerType.name}"

        internal fun createFutureLayerId(productKey: String, layerType: TWCMapSDKRasterLayerType) = "fut_${productKey}_${layerType.name}"
        internal fun isObservedLayer(id: String) = id.startsWith("obs_")
        internal fun isFutureLayer(id: String) = id.startsWith("fut_")
    }
}
