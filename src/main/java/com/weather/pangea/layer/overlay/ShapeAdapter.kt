package com.weather.pangea.layer.overlay

import com.weather.pangea.overlay.Overlay

/**
 * Hands one layer's overlays to the map renderer.
 */
interface ShapeAdapter {
    /** Shows exactly [overlays]; overlays shown before and missing from it are taken off. */
    fun renderOverlays(overlays: Set<Overlay>)

    /**
     * Takes one overlay off without sending the rest again.
     */
    fun removeOverlay(overlay: Overlay)

    /** Marks a shown overlay as changed; [processUpdates] draws the marked ones again. */
    fun updateOverlay(overlay: Overlay)

    /**
     * Draws again only the overlays marked by updateOverlay since the last call.
     */
    fun processUpdates()

    /** Draws the shown overlays again for a new zoom level. */
    fun processZoomChange()
}
