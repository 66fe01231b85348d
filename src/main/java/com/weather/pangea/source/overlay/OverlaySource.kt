package com.weather.pangea.source.overlay

import com.weather.pangea.core.EventSource
import com.weather.pangea.overlay.Overlay
import com.weather.pangea.source.Source

/**
 * A source of overlays, reporting those added to it and removed from it.
 */
abstract class OverlaySource(id: String) : Source(id) {
    /**
     * The overlays the source holds now. [added] and [removed] report changes to this set in
     * batches.
     */
    abstract val overlays: Set<Overlay>

    abstract val added: EventSource<Set<Overlay>>

    abstract val removed: EventSource<Set<Overlay>>
}
