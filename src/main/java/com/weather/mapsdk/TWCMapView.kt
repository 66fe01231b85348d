package com.weather.mapsdk

import android.content.Context
import android.text.format.DateFormat
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.widget.FrameLayout
import com.mapbox.maps.MapboxMap
import com.weather.mapsdk.enums.TWCLogLevel
import com.weather.mapsdk.enums.TWCMapSDKAnimationMode
import com.weather.mapsdk.layers.LocalRadarLayer
import com.weather.mapsdk.layers.TWCMapSDKFeatureLayer
import com.weather.mapsdk.layers.TWCMapSDKLayer
import com.weather.mapsdk.layers.TWCMapSDKLocalRadarLayer
import com.weather.mapsdk.layers.TWCMapSDKRasterLayer
import com.weather.mapsdk.models.radar.LocalRadarData
import com.weather.mapsdk.utils.replace
import com.weather.pangea.core.Disposable
import com.weather.pangea.core.Point
import com.weather.pangea.layer.Layer
import com.weather.pangea.layer.raster.RasterLayer
import com.weather.pangea.mapbox.MapboxViewport
import com.weather.pangea.overlay.ImageMarker
import com.weather.pangea.source.raster.SunRasterSource

/**
 * The map an app shows the SDK's layers on: an Android view over the map renderer and the engine's
 * viewport. Start [TWCMapSDK] before adding layers.
 */
class TWCMapView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    /** The renderer; it holds what the layers draw. */
    val map = MapboxMap()

    /** The engine's side of [map]: its layer stack, images, camera and the animator layers follow. */
    val viewport = MapboxViewport(context, map)

    /**
     * Which frames a raster layer animates when it has both observed and future frames; COMBINED
     * when null. Setting it rebuilds the animation of the raster layers on this map.
     */
    var animationMode: TWCMapSDKAnimationMode? = null
        set(value) {
            // Stored first, so the rebuild below runs with the new mode in place.
            field = value
            layers.filterIsInstance<TWCMapSDKRasterLayer>().forEach { configureAnimator(it) }
        }

    /**
     * Each layer at most once, in the order added.
     */
    private val layers = mutableListOf<TWCMapSDKLayer>()
    /**
     * Only raster layers get an entry here.
     */
    private val subscriptions = mutableMapOf<TWCMapSDKLayer, List<Disposable>>()

    /**
     * Sets [layer] up and puts it on the map; a layer already on it is left as it is. A local radar
     * layer also brings its national radar onto the map.
     *
     * @throws com.weather.mapsdk.exception.TWCMapException if the SDK is not started or its options
     * lack what the layer needs
     */
    fun addLayer(layer: TWCMapSDKLayer) {
        // The early return also keeps a national radar that a local radar layer brings from being
        // set up twice.
        if (layer in layers) return
        when (layer) {
            is TWCMapSDKRasterLayer -> setupRasterLayer(layer)
            // The styler must exist before setupLayer builds the layer with it.
            is TWCMapSDKFeatureLayer -> {
                layer.initStyler(context, viewport)
                layer.setupLayer()
            }
            // Each site subscribes to the national radar's sources, so those must exist first.
            is TWCMapSDKLocalRadarLayer -> {
                // Goes through addLayer, so a national radar already on the map is left as it is.
                layer.nRadar?.let { addLayer(it) }
                layer.mapView = this
                layer.setupLayer()
            }
            is LocalRadarLayer -> {
                layer.init(viewport)
                layer.setupLayer()
            }
            // An alert layer sets itself up when it is made.
            else -> Unit
        }
        // Recorded only after setup, so a layer whose setup throws is neither kept nor shown.
        layers += layer
        // New layers go on top of those already shown.
        showLayers(layer.pangeaLayers)
    }

    /**
     * Takes [layer] off the map and lets go of what it holds.
     */
    fun removeLayer(layer: TWCMapSDKLayer) {
        // A layer never added, or already removed, leaves the map untouched.
        if (!layers.remove(layer)) return
        // Disposed before the animator is rebuilt, so a later source change cannot rebuild it for
        // a layer that is gone.
        subscriptions.remove(layer)?.forEach { it.dispose() }
        if (layer is TWCMapSDKRasterLayer) configureAnimator(layer, isLayerRemoval = true)
        hideLayers(layer.pangeaLayers)
        // Cleared last, once its layers are off the map.
        layer.clear()
    }

    /**
     * Handles a tap at the screen pixel ([x], [y]): the topmost local radar marker within reach
     * makes its site the active one of the local radar layer that holds it. Returns whether a site
     * was tapped.
     */
    fun tap(x: Float, y: Float): Boolean {
        // Reach in pixels: 24 dp at density 2 gives 48 px.
        val reach = TAP_REACH_DP * resources.displayMetrics.density
        val tapped = Point(x.toDouble(), y.toDouble())
        // Top layer first, so the first marker that matches is the one drawn above the others.
        val site = map.style.styleLayers.asReversed().asSequence()
            .flatMap { map.style.getLayerOverlays(it.id) }
            .filterIsInstance<ImageMarker>()
            .filter { viewport.screenPointOf(it.position).distanceSquared2D(tapped) <= reach * reach }
            .firstNotNullOfOrNull { it.feature?.properties?.get(LOCAL_RADAR_PROPERTY) as? LocalRadarData }
            ?: return false
        // A site that no local radar layer here holds counts as no tap.
        val parent = layers.filterIsInstance<TWCMapSDKLocalRadarLayer>().firstOrNull { site in it.radars }
            ?: return false
        parent.activeRadar = site
        return true
    }

    /** A press is taken so that its release arrives as a [tap]. */
    override fun onTouchEvent(event: MotionEvent): Boolean = when (event.actionMasked) {
        // Taking the press is what makes the view receive the release.
        MotionEvent.ACTION_DOWN -> true
        MotionEvent.ACTION_UP -> tap(event.x, event.y)
        else -> super.onTouchEvent(event)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The renderer draws at the view's current size.
        map.setSize(w, h)
    }

    /** Puts [pangeaLayers] on the map, above the layers there, or in place if already there. */
    internal fun showLayers(pangeaLayers: List<Layer>) {
        // replace keeps a layer already there in its place and puts a new one on top.
        pangeaLayers.forEach { viewport.layers.replace(it) }
    }

    internal fun hideLayers(pangeaLayers: List<Layer>) {
        pangeaLayers.forEach { viewport.layers.remove(it.id) }
    }

    /**
     * The layer's animation state follows the animator from attach on, and every change of one of
     * its sources rebuilds the animator's storyboard.
     */
    private fun setupRasterLayer(layer: TWCMapSDKRasterLayer) {
        layer.setMapViewReference(this)
        layer.setupLayer()
        val layerSubscriptions = mutableListOf(
            layer.stateChanged.subscribe {
                layer.animatorInfoState.value = it
                layer.animatorProgressState.value = it.progress
            }
        )
        // The time format follows the device's 12- or 24-hour setting.
        layer.attach(viewport.animator, DateFormat.getTimeFormat(context))
        // A change of any source, observed or future, rebuilds the storyboard.
        layer.pangeaSources.forEach { source ->
            layerSubscriptions += source.changed.subscribe { configureAnimator(layer) }
        }
        // removeLayer disposes all of these together.
        subscriptions[layer] = layerSubscriptions
    }

    private fun configureAnimator(layer: TWCMapSDKRasterLayer, isLayerRemoval: Boolean = false) {
        // Found by layer id. A side that is missing or is not a RasterLayer goes in as null.
        val observed = layer.pangeaLayers.firstOrNull { TWCMapSDKRasterLayer.isObservedLayer(it.id) } as? RasterLayer
        val future = layer.pangeaLayers.firstOrNull { TWCMapSDKRasterLayer.isFutureLayer(it.id) } as? RasterLayer
        try {
            layer.configureAnimator(
                layer.type,
                observed?.source as? SunRasterSource,
                observed,
                future?.source as? SunRasterSource,
                future,
                isLayerRemoval = isLayerRemoval
            )
        } catch (e: UninitializedPropertyAccessException) {
            // Thrown when neither side has a frame; the animator keeps the loop it has.
            if (TWCMapSDK.isLogEnabled(TWCLogLevel.Info)) {
                // Logged only when the log level is Info or Debug.
                Log.i("MapSDKv2", "${TWCMapView::class.java.simpleName}: no frames for ${layer.type.displayName()}")
            }
        }
    }

    private companion object {
        /** How far from a marker's point a tap still hits it. */
        const val TAP_REACH_DP = 24f

        /** The feature property under which a local radar marker carries its site. */
        const val LOCAL_RADAR_PROPERTY = "LocalRadarLayer"
    }
}
