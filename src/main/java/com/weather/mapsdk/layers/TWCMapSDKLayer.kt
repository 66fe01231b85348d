package com.weather.mapsdk.layers

import com.weather.pangea.layer.Layer
import com.weather.pangea.layer.raster.RasterLayer
import com.weather.pangea.source.Source

/**
 * A layer of the SDK: the engine's sources and layers that draw it on a map.
 */
abstract class TWCMapSDKLayer {
    /** The engine sources this layer loads from. */
    internal val pangeaSources: MutableList<Source> = mutableListOf()

    /** The engine layers this layer puts on the map, bottom first. */
    internal val pangeaLayers: MutableList<Layer> = mutableListOf()

    /**
     * The opacity of this layer's raster layers, from 0 to 1; setting it sets theirs.
     */
    var opacity: Double = 1.0
        set(value) {
            field = value
            // Only raster layers take the opacity; other engine layers keep their own. This setter
            // only reaches layers already in the list, not ones added later.
            pangeaLayers.forEach { (it as? RasterLayer)?.opacity = value }
        }

    /** The layer that holds this one, such as the local radar layer that holds each site. */
    var parentLayer: TWCMapSDKLayer? = null
        /**
         * Only the SDK sets it, as the local radar layer does for each site's layer.
         */
        internal set

    /** Builds this layer's engine sources and layers, adds them to the lists and returns the layers. */
    internal abstract fun setupLayer(): List<Layer>

    /** Lets go of what the layer holds once it is off the map. */
    internal abstract fun clear()
}
