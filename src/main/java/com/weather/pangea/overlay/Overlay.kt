package com.weather.pangea.overlay

import com.weather.pangea.core.EventSource
import com.weather.pangea.core.PropertyDelegates
import com.weather.pangea.core.createEventSource
import com.weather.pangea.data.Feature
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.visual.ImageStyle
import kotlin.properties.ReadWriteProperty

/**
 * Something drawn on the map, such as a marker or a shape.
 *
 * Overlays are compared by identity, so one keeps its place in a set while it changes; setting a
 * property that changes how it is drawn fires [changed].
 */
abstract class Overlay {
    /** The feature this overlay was styled from, if any. */
    var feature: Feature? = null

    /**
     * Private, so only the overlay's own drawn properties can fire it.
     */
    private val changedSource = createEventSource<Overlay>()

    /** Fires with this overlay whenever it has to be drawn again. */
    val changed: EventSource<Overlay> get() = changedSource

    /**
     * A property that fires [changed] when it is set to a different value.
     */
    protected fun <T> drawn(initialValue: T): ReadWriteProperty<Any?, T> =
        PropertyDelegates.onChanged(initialValue) { changedSource.trigger(this) }
}

/**
 * An image from the map's images, shown at [position] as its style says.
 */
class ImageMarker(position: GeoPoint, options: OverlayOptions) : Overlay() {
    /**
     * Moving the marker fires changed, which a layer watching it turns into a redraw.
     */
    var position: GeoPoint by drawn(position)

    /** The image and how it is shown; nothing is drawn without one. */
    var style: ImageStyle? by drawn(options.style)
}

/**
 * Builder for the options of an [ImageMarker]. Each `with` call changes these options and returns
 * them.
 */
class OverlayOptions {
    var style: ImageStyle? = null
        private set

    /**
     * Takes a non-null style. Options that never call it leave style null, and the marker then
     * draws nothing.
     */
    fun withStyle(style: ImageStyle): OverlayOptions = apply { this.style = style }
}
