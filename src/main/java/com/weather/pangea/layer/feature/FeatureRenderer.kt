/*
 * Turns processed features and clusters into map overlays for one layer and caches each styled
 * overlay group, so an item seen again reuses its overlays. updateOverlays records the last render
 * and styles it. changeRegion stores the new zoom and tile bounds, and processRegionChange then
 * either re-renders for new bounds or only forwards a zoom change. Overlay change callbacks set a
 * pending flag and launch one batched processUpdates call on the scope.
 */
package com.weather.pangea.layer.feature

import com.weather.pangea.core.CompositeDisposable
import com.weather.pangea.core.internal.Logger
import com.weather.pangea.data.Feature
import com.weather.pangea.data.FeatureGroup
import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.geography.MercatorProjection
import com.weather.pangea.layer.overlay.ShapeAdapter
import com.weather.pangea.map.MapRegion
import com.weather.pangea.overlay.Overlay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

public class FeatureRenderer(
    private val featureStyler: FeatureStyler,
    private val clusterStyler: ClusterStyler,
    private val scope: CoroutineScope,
    private val layerId: String,
    private val adapterProvider: () -> ShapeAdapter?
) {
    /**
     * This flag stays true while a processUpdates launch is queued, so many overlay changes before
     * it runs lead to a single launch.
     */
    private var overlayUpdatesPending = false
    private var zoomLevel: Int = 0
    private var bounds: GeoBounds = GeoBounds.WORLD

    /**
     * Entries stay until removeFeature, clear or dispose, which lets later renders reuse the
     * styled overlays.
     */
    private val featureOverlayMap = mutableMapOf<Feature, OverlayGroup>()
    private val clusterOverlayMap = mutableMapOf<FeatureGroup, OverlayGroup>()
    private val overlayChangedDisposable = CompositeDisposable()
    private var lastRender: RenderWork? = null

    internal var currentOverlays: Set<Overlay> = emptySet()
        private set

    private fun style(features: Collection<Feature>, clusters: Set<FeatureGroup>) {
        // This sequence is lazy, so counting it for the log and flattening it later each run the
        // intersects filter again.
        val boundsFiltered = features.asSequence().filter {
            bounds.intersects(it.bounds, adjustToCenter = true)
        }

        Logger.v("FeatureLayer") { "$layerId: Visible bounds filtering changed feature count from ${features.size} to ${boundsFiltered.count()}" }

        currentOverlays = (
                boundsFiltered.flatMap { feature ->
                    featureOverlayMap.getOrPut(feature) {
                        return@getOrPut styleFeature(feature).also {
                            Logger.v("FeatureLayer") { "$layerId: Feature, ${feature.id} styled to ${it.overlays.size} overlays" }
                        }
                    }.overlays
                } +
                        clusters.asSequence()
                            .filter { bounds.contains(it.origin, normalizeLongitude = true) }
                            .flatMap { group ->
                                clusterOverlayMap.getOrPut(group) {
                                    styleCluster(group)
                                }.overlays
                            }
                ).toHashSet()

        Logger.v("FeatureLayer") { "$layerId: Styled ${features.size} features and ${clusters.size} clusters to ${currentOverlays.size} overlays" }

        // With no adapter, nothing is drawn, but currentOverlays is still updated.
        adapterProvider()?.renderOverlays(currentOverlays)
    }

    internal fun removeFeature(feature: Feature) {
        featureOverlayMap.remove(feature)?.let { dispose(it) }
    }

    /** Remove all feature and cluster overlays */
    internal fun clear() {
        // The groups are gathered before the maps are cleared so that each one can still be
        // disposed.
        val overlays = featureOverlayMap.values + clusterOverlayMap.values
        featureOverlayMap.clear()
        clusterOverlayMap.values.clear()
        overlays.forEach { dispose(it) }
    }

    private fun dispose(overlayGroup: OverlayGroup) {
        // Removing the group's subscription stops its overlay changes from reaching the adapter.
        overlayChangedDisposable.minusAssign(overlayGroup.updateDisposable)
        overlayGroup.overlays.forEach {
            it.feature = null
            adapterProvider()?.removeOverlay(it)
        }
    }

    internal fun updateOverlays(features: Collection<Feature>, clusters: Set<FeatureGroup>) {
        // Nothing is redone when the last render reports the same features, clusters and bounds.
        if (lastRender != null && lastRender!!.isSameRender(features, clusters, bounds)) {
            return
        }

        // Dispose the overlays of clusters that are no longer present so they aren't held in memory.
        (clusterOverlayMap.keys - clusters).forEach {
            // The !! holds because the key was taken from this map's own key set.
            val removedOverlays = clusterOverlayMap.remove(it)!!
            dispose(removedOverlays)
        }

        lastRender = RenderWork(
            features,
            clusters,
            zoomLevel,
            bounds
        )

        style(features, clusters)
    }

    internal fun restyle() {
        lastRender?.also {
            style(it.features, it.clusters)
        }
    }

    internal fun changeRegion(region: MapRegion) {
        zoomLevel = region.zoomLevel.toInt()
        // Tile bounds are taken one level below the current zoom. For example, zoom 5.7 truncates
        // to 5 and level 4 tiles are used, while zoom 0 stays at level 0.
        bounds = MercatorProjection.calculateTileBounds(region.bounds, (zoomLevel - 1).coerceAtLeast(0))
    }

    internal fun processRegionChange() {
        val work = lastRender ?: return

        // Changed bounds trigger a full update. A zoom-only change just updates the record and
        // tells the adapter, without restyling.
        if (work.bounds != bounds) {
            updateOverlays(work.features, work.clusters)
        } else if (work.zoomLevel != zoomLevel) {
            lastRender = work.copy(zoomLevel = zoomLevel)
            adapterProvider()?.processZoomChange()
        }
    }

    private fun styleFeature(feature: Feature): OverlayGroup {
        // Each overlay is tagged with its feature so that disposal can clear the link.
        return featureStyler.style(feature).onEach { it.feature = feature }.let {
            createOverlayGroup(it)
        }
    }

    private fun styleCluster(featureGroup: FeatureGroup): OverlayGroup {
        return clusterStyler.style(featureGroup).let {
            createOverlayGroup(it)
        }
    }

    private fun createOverlayGroup(overlays: List<Overlay>): OverlayGroup {
        // This runs whenever an overlay in the group reports a change: the adapter updates that
        // overlay, then a batched flush is requested.
        return OverlayGroup(overlays) { overlay ->
            adapterProvider()?.updateOverlay(overlay)
            notifyUpdate()
        }.also {
            overlayChangedDisposable += it.updateDisposable
        }
    }

    private fun notifyUpdate() {
        if (!overlayUpdatesPending) {
            overlayUpdatesPending = true

            scope.launch {
                adapterProvider()?.processUpdates()
                // Changes reported before this line are covered by the running launch and start no
                // new one.
                overlayUpdatesPending = false
            }
        }
    }

    internal fun dispose() {
        overlayChangedDisposable.dispose()
        // Unlike dispose(OverlayGroup), this only clears each feature link and does not remove the
        // overlays from the adapter.
        featureOverlayMap.values.asSequence().flatMap { it.overlays }.forEach {
            it.feature = null
        }
        featureOverlayMap.clear()
    }
}
