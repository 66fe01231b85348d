/*
 * Keeps a shape adapter in step with the overlay source. Each addition reruns render, which
 * subscribes once to each overlay's changes and hands the whole set to the adapter. Each removal
 * ends that overlay's subscription and takes it off the adapter. Each change is marked on the
 * adapter right away, and the marked overlays are drawn together by a coroutine launched on the
 * main thread. onRemove ends every subscription, cancels that scope and drops the adapter.
 */
package com.weather.pangea.layer.overlay

import com.weather.pangea.core.Disposable
import com.weather.pangea.core.nextId
import com.weather.pangea.layer.Layer
import com.weather.pangea.mapbox.MapboxViewport
import com.weather.pangea.overlay.Overlay
import com.weather.pangea.source.overlay.OverlaySource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Draws the overlays of [source], following the overlays it adds and removes and every change to
 * a shown overlay.
 */
class OverlayLayer @JvmOverloads constructor(
    override val source: OverlaySource,
    id: String = nextId("overlay-layer")
) : Layer(id) {
    override val styleLayerType: String get() = MapboxViewport.SHAPE_LAYER

    private var adapter: ShapeAdapter? = null
    private var scope: CoroutineScope? = null
    /**
     * Each watched overlay's subscription to its changed events; getOrPut keeps one per overlay,
     * so later renders do not subscribe it again.
     */
    private val overlayWatches = mutableMapOf<Overlay, Disposable>()
    private var updatesPending = false

    override fun onAdd(viewport: MapboxViewport) {
        adapter = viewport.createShapeAdapter(id)
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        subscriptions += source.added.subscribe { render() }
        subscriptions += source.removed.subscribe { removed ->
            removed.forEach {
                overlayWatches.remove(it)?.dispose()
                adapter?.removeOverlay(it)
            }
        }
        render()
    }

    private fun render() {
        source.overlays.forEach { overlay ->
            overlayWatches.getOrPut(overlay) { overlay.changed.subscribe(::update) }
        }
        adapter?.renderOverlays(source.overlays)
    }

    /**
     * Changes arriving in bursts, such as every frame of an animation, share one processUpdates
     * call on the main thread.
     */
    private fun update(overlay: Overlay) {
        adapter?.updateOverlay(overlay)
        if (updatesPending) return
        updatesPending = true
        scope?.launch {
            // Cleared before processing, so a change made during processUpdates launches another
            // pass instead of being lost.
            updatesPending = false
            adapter?.processUpdates()
        }
    }

    override fun onRemove() {
        overlayWatches.values.forEach { it.dispose() }
        overlayWatches.clear()
        scope?.cancel()
        scope = null
        // Reset because a cancelled launch never clears it, and a later onAdd's new scope must be
        // able to launch again.
        updatesPending = false
        adapter = null
    }
}
