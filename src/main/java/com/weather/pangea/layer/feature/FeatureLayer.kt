package com.weather.pangea.layer.feature

import com.weather.pangea.data.Feature
import com.weather.pangea.data.FeatureClusterer
import com.weather.pangea.layer.Layer
import com.weather.pangea.mapbox.MapboxViewport
import com.weather.pangea.source.FetchProgress
import com.weather.pangea.source.feature.FeatureFetchOptions
import com.weather.pangea.source.feature.FeatureSource
import com.weather.pangea.time.currentTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Draws the features of [source] in the viewport's region: they are fetched for the region and
 * time, filtered, sorted and clustered as [options] say, and each one is drawn through the
 * styler's overlays. The layer fetches again when the camera moves, the source changes, or, when
 * animated, the animator's time changes.
 */
class FeatureLayer(
    override val source: FeatureSource,
    private val options: FeatureLayerOptions
) : Layer(options.id) {
    override val styleLayerType: String get() = MapboxViewport.SHAPE_LAYER

    /** Whether the layer's images may overlap each other instead of hiding the later ones. */
    var imageOverlapEnabled: Boolean = true
        set(value) {
            field = value
            // While off the map only the field is kept; onAdd applies it.
            viewport?.setLayerProperty(id, MapboxViewport.IMAGE_OVERLAP, value)
        }

    private var renderer: FeatureRenderer? = null
    private var scope: CoroutineScope? = null
    private var processJob: Job? = null
    private var progress: FetchProgress? = null
    private var features: Set<Feature> = emptySet()

    fun setFeatureFilterer(featureFilterer: FeatureFilterer?) {
        // Changes the shared options in place and reprocesses the features already held, without
        // fetching again.
        options.withFeatureFilterer(featureFilterer)
        process()
    }

    /**
     * Styles the shown features again, e.g. after the styler changed.
     */
    fun restyle() {
        renderer?.run {
            clear()
            restyle()
        }
    }

    override fun onAdd(viewport: MapboxViewport) {
        // SupervisorJob keeps one failed processing job from cancelling the scope. Main delivers
        // results to the renderer on the main thread.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main).also { scope = it }
        val adapter = viewport.createShapeAdapter(id)
        // Without stylers, features and clusters get no overlays.
        renderer = FeatureRenderer(
            options.featureStyler ?: FeatureStyler { emptyList() },
            options.clusterStyler ?: ClusterStyler { emptyList() },
            scope,
            id
        ) { adapter }.also { it.changeRegion(viewport.region) }
        viewport.setLayerProperty(id, MapboxViewport.IMAGE_OVERLAP, imageOverlapEnabled)

        subscriptions += viewport.regionChanged.subscribe { region ->
            renderer?.changeRegion(region)
            // The renderer gets the new region before any reprocessing or fetch uses it.
            renderer?.processRegionChange()
            // Clusters depend on the zoom, so they are made again.
            if (options.clusterStyler != null) process()
            fetch()
        }
        subscriptions += source.changed.subscribe { fetch() }
        subscriptions += source.removed.subscribe { removed ->
            features = features - removed
            removed.forEach { renderer?.removeFeature(it) }
            process()
        }
        if (options.isAnimate) {
            // Only animated layers follow the animator; the others use the current time.
            subscriptions += viewport.animator.timeChanged.subscribe { fetch() }
        }
        fetch()
    }

    private fun fetch() {
        val viewport = viewport ?: return
        val time = if (options.isAnimate) viewport.animator.time else currentTime
        val fetchOptions = FeatureFetchOptions(token = progress?.token)
        // Tiles arriving later update the features, unless a newer fetch replaced this one.
        source.fetch(viewport.bounds, viewport.zoomLevel.toInt(), time, fetchOptions) { loaded ->
            if (loaded === progress) show(loaded)
        }?.let {
            progress?.dispose()
            progress = it
            show(it)
        }
    }

    private fun show(progress: FetchProgress) {
        @Suppress("UNCHECKED_CAST")
        features = progress.result as? Set<Feature> ?: emptySet()
        process()
    }

    /**
     * Filtering and clustering run off the main thread; a newer run cancels the one before.
     */
    private fun process() {
        val renderer = renderer ?: return
        val viewport = viewport ?: return
        val work = FeatureProcessWork(
            features,
            viewport.zoomLevel,
            options.featureFilterer,
            options.featureComparator,
            null,
            options.clusterStyler?.let { FeatureClusterer(options.clusterSpread) },
            options.clusterMinimumPoints
        )
        // Cancelled on both paths, so a stale background run cannot overwrite a newer result.
        processJob?.cancel()
        // Work with nothing to filter, sort or cluster is drawn at once, off no thread.
        if (!work.requiresProcessing) {
            renderer.updateOverlays(work.features, emptySet())
            return
        }
        // After removal scope is null and no job starts.
        processJob = scope?.launch {
            val (features, clusters) = withContext(Dispatchers.Default) {
                // processFeatures polls this to stop early once the job is cancelled.
                work.processFeatures { !isActive }
            }
            // Back on Main. A job cancelled meanwhile throws from withContext, so stale results
            // are never drawn.
            renderer.updateOverlays(features, clusters)
        }
    }

    override fun onRemove() {
        // Processing stops before the renderer is disposed, so nothing lands on a disposed
        // renderer.
        processJob?.cancel()
        scope?.cancel()
        scope = null
        progress?.dispose()
        progress = null
        features = emptySet()
        // Overlays are cleared before the renderer is disposed.
        renderer?.clear()
        renderer?.dispose()
        renderer = null
    }
}
