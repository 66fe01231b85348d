package com.weather.pangea.layer.raster

import com.weather.pangea.core.ComparableRange
import com.weather.pangea.core.nextId
import com.weather.pangea.data.DataTile
import com.weather.pangea.data.DataTimeInstant
import com.weather.pangea.layer.Layer
import com.weather.pangea.mapbox.MapboxViewport
import com.weather.pangea.mapbox.raster.RasterFetcher
import com.weather.pangea.source.raster.RasterSource
import com.weather.pangea.time.Animator
import com.weather.pangea.time.currentTime
import kotlin.time.Duration
import kotlinx.datetime.Instant

/**
 * Draws the raster tiles of [source] that cover the viewport, for the animator's time.
 *
 * @param slidingEnabled whether new source times may slide the animator, see [slidingEnabled]
 * @param opacity from 0.0 (hidden) to 1.0 (opaque)
 */
class RasterLayer @JvmOverloads constructor(
    override val source: RasterSource,
    slidingEnabled: Boolean = true,
    id: String = nextId("raster-layer"),
    opacity: Double = 1.0
) : Layer(id) {
    override val styleLayerType: String get() = MapboxViewport.RASTER_LAYER

    /**
     * When this and the animator's sliding are both on, new source times move the animator's start
     * so that its loop keeps ending on the source's latest time.
     */
    var slidingEnabled: Boolean = slidingEnabled

    var opacity: Double = opacity
        set(value) {
            field = value
            // Before onAdd there is no viewport; onAdd applies the stored value then.
            viewport?.setLayerProperty(id, MapboxViewport.OPACITY, value)
        }

    private var timeRange: ComparableRange<Instant>? = null
    private var fetcher: RasterFetcher? = null
    /**
     * Kept so that a listener attached before onAdd, or across remove and add, is given to each
     * new fetcher.
     */
    private var failureListener: (Any?) -> Unit = {}

    /**
     * Limits the layer to animator times within [range]; at other times it draws nothing.
     */
    fun setTimeRange(range: ComparableRange<Instant>) {
        timeRange = range
        // Fetches at once, so a range that now excludes the animator's time clears the layer.
        fetch(false)
    }

    /**
     * [listener] gets the fetch's token each time loading settles with a failed tile, and null when
     * it settles without one. Attaching another listener replaces it.
     */
    fun attachFailureListener(listener: (Any?) -> Unit) {
        failureListener = listener
        fetcher?.attachFailureListener(listener)
    }

    override fun onAdd(viewport: MapboxViewport) {
        viewport.setLayerProperty(id, MapboxViewport.OPACITY, opacity)
        // No preloading or blending; each result replaces the layer's tiles. A result that is not
        // a list, or entries that are not DataTiles, draw no tiles.
        fetcher = RasterFetcher(viewport, source, preload = false, blend = false) { _, result ->
            viewport.renderRasterTiles(id, (result as? List<*>).orEmpty().filterIsInstance<DataTile>())
        }.also {
            // The listener stored before this fetcher existed is handed over here.
            it.attachFailureListener(failureListener)
            it.activate()
        }
        subscriptions += viewport.animator.timeChanged.subscribe { fetch(false) }
        subscriptions += viewport.regionChanged.subscribe { fetch(false) }
        // Slides first, so the fetch reads the animator's time after its start has moved. The
        // fetch is marked as an external change.
        subscriptions += source.changed.subscribe {
            slide(viewport.animator)
            fetch(true)
        }
        fetch(false)
    }

    private fun fetch(externalChange: Boolean) {
        // Nothing to fetch before onAdd or after onRemove.
        val fetcher = fetcher ?: return
        val time = viewport?.animator?.time ?: return
        // Null goes to the fetcher only when a range is set and excludes the time; with no range
        // every time is looked up.
        fetcher.fetch(if (timeRange?.contains(time) == false) null else source.findTileset(time), externalChange)
    }

    private fun slide(animator: Animator) {
        if (!slidingEnabled || !animator.slidingEnabled) return
        // Only a tileset timed by a single instant can slide the animator; any other leaves it
        // where it is.
        val latest = (source.findTileset(currentTime)?.time as? DataTimeInstant)?.instant ?: return
        // The loop length is the sum of the frame spans. Three 10-minute frames give 30 minutes,
        // so a latest time T puts the start at T minus 30 minutes.
        val loop = animator.storyBoard.fold(Duration.ZERO) { sum, frameSpan -> sum + frameSpan.span.duration }
        animator.startTime = latest - loop
    }

    override fun onRemove() {
        fetcher?.deactivate()
        fetcher?.dispose()
        // Cleared so that fetch returns early if an event still arrives.
        fetcher = null
    }
}
