package com.weather.mapsdk.layers

import android.content.Context
import com.weather.mapsdk.TWCMapView
import com.weather.mapsdk.container.AnimatorInfo
import com.weather.mapsdk.enums.SweepArmImageType
import com.weather.mapsdk.models.radar.LocalRadarData
import com.weather.pangea.layer.Layer
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The local radar sites on a map. Each site in [radars] gets its own [LocalRadarLayer] showing its
 * marker; the [activeRadar] also shows its sweeping arm and loops its own radar, together with the
 * national radar [nRadar] when one is handed in. Adding this layer to a map also adds [nRadar].
 *
 * @param sweepArmImageType the image of the sweeping arm, the white arm when null
 */
class TWCMapSDKLocalRadarLayer @JvmOverloads constructor(
    private val context: Context,
    val nRadar: TWCMapSDKRasterLayer?,
    private val sweepArmImageType: SweepArmImageType? = null
) : TWCMapSDKLayer() {

    /** The sites shown; adding or removing one puts its layer on the map or takes it off. */
    val radars = ObservableRadarList(::onRadarsChanged)

    internal var callback: TWCMapSDKRasterLayer.AnimatorDataCallback? = null

    val animatorInfoState = MutableStateFlow<AnimatorInfo?>(null)
    val animatorProgressState = MutableStateFlow(0f)

    /** The map this layer is on, set by the map while it is. */
    internal var mapView: TWCMapView? = null

    /**
     * One layer per site in radars, in the order added. Their engine layers join pangeaLayers only
     * once they are set up on a map.
     */
    private val siteLayers = mutableListOf<LocalRadarLayer>()

    /**
     * The site that shows its sweeping arm and loop, or null for none; a tap on a site's marker
     * makes it active. The previous site is turned off before the new one is turned on, because
     * each sets the national radar's opacity.
     */
    var activeRadar: LocalRadarData? = null
        set(value) {
            field = value
            // Every active site other than the new one is turned off, so at most one stays active;
            // null turns them all off.
            siteLayers.filter { it.isActive && it.localRadar != value }.forEach { it.isActive = false }
            // A site with no layer here leaves none active, though the field still holds it. An
            // already active site is not turned on again.
            siteLayers.firstOrNull { it.localRadar == value }?.takeIf { !it.isActive }?.isActive = true
        }

    fun setAnimatorDataCallback(callback: TWCMapSDKRasterLayer.AnimatorDataCallback) {
        this.callback = callback
    }

    private fun onRadarsChanged(site: LocalRadarData, added: Boolean) {
        if (added) {
            // The layer is made at once but built and shown only when the map is known; otherwise
            // setupLayer builds it when this layer goes on a map.
            val layer = LocalRadarLayer(context, site, nRadar, sweepArmImageType).also { it.parentLayer = this }
            siteLayers += layer
            mapView?.let { view ->
                setupSite(layer, view)
                view.showLayers(layer.pangeaLayers)
            }
        } else {
            // The list also reports sites it never held.
            val layer = siteLayers.firstOrNull { it.localRadar == site } ?: return
            // Cleared while the site is still in siteLayers, so the setter finds it and turns it
            // off.
            if (layer.isActive) activeRadar = null
            siteLayers -= layer
            // Taken off the map and out of pangeaLayers before its layer lets go of its sources.
            mapView?.hideLayers(layer.pangeaLayers)
            pangeaLayers.removeAll(layer.pangeaLayers)
            layer.clear()
        }
    }

    /** The site's layer takes the map's viewport before it builds its sources and layers. */
    private fun setupSite(layer: LocalRadarLayer, view: TWCMapView) {
        layer.init(view.viewport)
        pangeaLayers += layer.setupLayer()
    }

    /**
     * Sets up the layer of every site on [mapView] and returns all their layers.
     */
    internal override fun setupLayer(): List<Layer> {
        // With no map nothing is built, and only the layers already in pangeaLayers are returned.
        mapView?.let { view -> siteLayers.forEach { setupSite(it, view) } }
        return pangeaLayers
    }

    internal override fun clear() {
        // Turned off while the sites are still listed. siteLayers is kept, so putting this layer
        // on a map again rebuilds every site.
        activeRadar = null
        siteLayers.forEach { it.clear() }
        pangeaLayers.clear()
        mapView = null
    }
}
