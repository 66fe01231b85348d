package com.weather.pangea.layer

import com.weather.pangea.core.CompositeDisposable
import com.weather.pangea.mapbox.MapboxViewport
import com.weather.pangea.source.Source

/**
 * Something a [MapboxViewport] draws from a [source]. The viewport puts a layer on the map when it
 * enters the viewport's layer stack and takes it off when it leaves; the source is active only in
 * between.
 */
abstract class Layer(val id: String) {
    abstract val source: Source

    /** The renderer's kind of layer this one is drawn as. */
    internal abstract val styleLayerType: String

    /** The viewport the layer is on, or null while it is off the map. */
    protected var viewport: MapboxViewport? = null
        private set

    /** Subscriptions that last while the layer is on a viewport. */
    protected val subscriptions = CompositeDisposable()

    internal fun addTo(viewport: MapboxViewport) {
        this.viewport = viewport
        // The source is active before onAdd, so the subscriptions and fetches made there see an
        // active source.
        source.activate()
        onAdd(viewport)
    }

    internal fun removeFromViewport() {
        // A layer that is not on a viewport is left alone, so removing twice does nothing.
        if (viewport == null) return
        // Cleared before onRemove, so no callback runs during teardown.
        subscriptions.clear()
        onRemove()
        source.deactivate()
        // Cleared last, so onRemove can still reach the viewport.
        viewport = null
    }

    /** Starts drawing on [viewport]. */
    protected abstract fun onAdd(viewport: MapboxViewport)

    /** Stops drawing; the subscriptions are already gone. */
    protected abstract fun onRemove()
}
