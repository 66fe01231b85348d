// Plain stand-in for the map renderer (com.mapbox.maps is not served here). It draws nothing: it
// keeps what the engine hands it (the layers in order with their properties, each layer's overlays
// or raster tiles, the images and the camera) so that tests and the example can read what would be
// drawn. Only the members the engine and the map SDK call are here.
package com.mapbox.maps

import android.graphics.Bitmap

/**
 * The map: its [style], its size in screen pixels and its camera. Changes of camera or size are
 * reported to the camera listeners.
 */
class MapboxMap {
    val style = Style()

    var width: Int = 512
        private set
    var height: Int = 512
        private set

    /**
     * Mapbox's CameraState also holds bearing, pitch and padding. This camera keeps only a center
     * and a zoom.
     */
    var cameraState = CameraState(latitude = 0.0, longitude = 0.0, zoom = 0.0)
        private set

    private val cameraListeners = mutableListOf<() -> Unit>()

    fun setSize(width: Int, height: Int) {
        this.width = width
        this.height = height
        cameraListeners.toList().forEach { it() }
    }

    fun setCamera(cameraState: CameraState) {
        this.cameraState = cameraState
        cameraListeners.toList().forEach { it() }
    }

    fun addOnCameraChangeListener(listener: () -> Unit) {
        cameraListeners += listener
    }

    fun removeOnCameraChangeListener(listener: () -> Unit) {
        cameraListeners -= listener
    }
}

/** Where the camera looks, and its zoom (the world is 256 pixels wide at zoom 0). */
data class CameraState(val latitude: Double, val longitude: Double, val zoom: Double)

/** One layer of a [Style]: its id and its kind. */
class StyleObjectInfo(val id: String, val type: String)

/** A raster tile handed to a layer, with its rows counted from the top of the grid. */
class RasterTile(val x: Int, val y: Int, val z: Int, val bytes: ByteArray?)

/**
 * The layers of the map from bottom to top, with what each one is given, and the images.
 */
class Style {
    private val layers = mutableListOf<StyleObjectInfo>()
    private val properties = mutableMapOf<String, MutableMap<String, Any>>()
    private val overlays = mutableMapOf<String, MutableSet<Any>>()
    private val tiles = mutableMapOf<String, List<RasterTile>>()
    private val images = mutableMapOf<String, Bitmap>()

    val styleLayers: List<StyleObjectInfo> get() = layers.toList()

    /** Adds a layer at [position] from the bottom. */
    fun addStyleLayer(id: String, type: String, position: Int) {
        layers.add(position.coerceIn(0, layers.size), StyleObjectInfo(id, type))
    }

    /** Removes a layer with everything it was given. */
    fun removeStyleLayer(id: String) {
        layers.removeAll { it.id == id }
        properties.remove(id)
        overlays.remove(id)
        tiles.remove(id)
    }

    fun setStyleLayerProperty(layerId: String, name: String, value: Any) {
        properties.getOrPut(layerId) { mutableMapOf() }[name] = value
    }

    fun getStyleLayerProperty(layerId: String, name: String): Any? = properties[layerId]?.get(name)

    /** Replaces the overlays a layer shows. */
    fun setLayerOverlays(layerId: String, overlays: Collection<Any>) {
        this.overlays[layerId] = overlays.toMutableSet()
    }

    /** Draws [overlays] of a layer again, or for the first time. */
    fun updateLayerOverlays(layerId: String, overlays: Collection<Any>) {
        this.overlays.getOrPut(layerId) { mutableSetOf() }.addAll(overlays)
    }

    fun removeLayerOverlay(layerId: String, overlay: Any) {
        overlays[layerId]?.remove(overlay)
    }

    fun getLayerOverlays(layerId: String): Set<Any> = overlays[layerId].orEmpty().toSet()

    /** Replaces the raster tiles a layer shows. */
    fun setLayerTiles(layerId: String, tiles: List<RasterTile>) {
        this.tiles[layerId] = tiles.toList()
    }

    fun getLayerTiles(layerId: String): List<RasterTile> = tiles[layerId].orEmpty()

    fun addStyleImage(id: String, bitmap: Bitmap) {
        images[id] = bitmap
    }

    fun removeStyleImage(id: String) {
        images.remove(id)
    }

    fun getStyleImage(id: String): Bitmap? = images[id]
}
