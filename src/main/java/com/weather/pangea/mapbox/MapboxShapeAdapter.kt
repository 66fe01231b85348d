/*
 * Tracks which overlays the style shows and which of them changed since the last pass.
 * renderOverlays replaces the shown set, and updateOverlay marks only overlays that are shown.
 * processUpdates sends the marked ones to the style in one call and then clears them.
 */
package com.weather.pangea.mapbox

import com.mapbox.maps.Style
import com.weather.pangea.layer.overlay.ShapeAdapter
import com.weather.pangea.overlay.Overlay

/**
 * Hands the overlays of the layer [layerId] to the map's [style].
 */
internal class MapboxShapeAdapter(private val layerId: String, private val style: Style) : ShapeAdapter {
    private val shown = mutableSetOf<Overlay>()
    private val changed = mutableSetOf<Overlay>()

    override fun renderOverlays(overlays: Set<Overlay>) {
        shown.clear()
        shown += overlays
        // Drops marks on overlays no longer shown, so processUpdates never sends one that the
        // style was told to take off.
        changed.retainAll(shown)
        style.setLayerOverlays(layerId, shown)
    }

    override fun removeOverlay(overlay: Overlay) {
        if (shown.remove(overlay)) style.removeLayerOverlay(layerId, overlay)
        changed -= overlay
    }

    override fun updateOverlay(overlay: Overlay) {
        if (overlay in shown) changed += overlay
    }

    override fun processUpdates() {
        if (changed.isEmpty()) return
        style.updateLayerOverlays(layerId, changed.toList())
        changed.clear()
    }

    override fun processZoomChange() {
        style.updateLayerOverlays(layerId, shown)
    }
}
