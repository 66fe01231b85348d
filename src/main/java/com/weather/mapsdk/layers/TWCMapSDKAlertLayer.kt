/*
 * Builds a single alert feature layer on one SUN feature source, styled by a styler whose style
 * list is rebuilt from a raw XML resource. Construction creates the source and then the layer.
 * Each addAlertType call adds to the set of shown alert types and reruns setupLayer, which
 * refilters the styles and restyles the existing layer instead of creating a second one.
 */
package com.weather.mapsdk.layers

import android.content.Context
import com.weather.mapsdk.R
import com.weather.mapsdk.TWCMapSDK
import com.weather.mapsdk.enums.TWCMapSDKAlertLayerType
import com.weather.mapsdk.enums.TWCOptions
import com.weather.mapsdk.exception.TWCMapException
import com.weather.mapsdk.props.MapOptions
import com.weather.mapsdk.styler.TWCMapSDKAlertsStyler
import com.weather.mapsdk.utils.xml.TWCMapSDKAlertStyleXMLParser
import com.weather.pangea.data.Validity
import com.weather.pangea.layer.Layer
import com.weather.pangea.layer.feature.FeatureLayer
import com.weather.pangea.layer.feature.FeatureLayerOptions
import com.weather.pangea.source.feature.SunFeatureSource
import com.weather.pangea.source.feature.SunFeatureSourceOptions
import java.util.UUID

class TWCMapSDKAlertLayer(
    private val context: Context
) : TWCMapSDKLayer() {

    private lateinit var pangeaSource: SunFeatureSource
    private var types: MutableSet<TWCMapSDKAlertLayerType> = mutableSetOf()
    private val layerId = "${UUID.randomUUID()}_Alerts Layer"
    private val styler = TWCMapSDKAlertsStyler()

    /**
     * Runs after types, layerId and styler are initialised, since Kotlin runs initialisers and
     * init blocks in declaration order. setupSource throws if the SDK is unauthenticated or has no
     * SUN key, so construction fails in those cases.
     */
    init {
        setupSource()
        setupLayer()
    }

    override fun setupLayer(): List<Layer> {
        // Returns the current layers untouched when no SUN feature source is registered.
        pangeaSource = pangeaSources.firstOrNull() as? SunFeatureSource ?: return pangeaLayers

        setupAlertLayerOptions()

        val existingLayer = pangeaLayers.firstOrNull() as? FeatureLayer

        if (existingLayer != null) {
            existingLayer.restyle()
            return pangeaLayers
        }

        // Only reached on the first successful call; later calls take the restyle branch above.
        val options = FeatureLayerOptions()
            .withIsAnimate(false)
            .withId(layerId)
            .withFeatureStyler(styler)

        val layer = FeatureLayer(pangeaSource, options)

        pangeaLayers.add(layer)

        return pangeaLayers
    }

    private fun setupSource() {
        if (TWCMapSDK.isAuthenticated.not()) {
            throw TWCMapException("MapSDK is not authenticated.")
        }
        val sunApiKey = (TWCMapSDK.optionsHolder.get(TWCOptions.MapOptions) as MapOptions).sunApiKey

        if (sunApiKey == null) {
            throw TWCMapException("Missing required SUN API KEY to add or remove layers.")
        }

        val sourceOptions = SunFeatureSourceOptions()
            .withFilter { list -> list.take(1) }
            .withValidity(Validity.INFINITE)

        pangeaSource = SunFeatureSource(
            SUN_ALERT_PRODUCT_KEY,
            sunApiKey,
            TWCMapSDK.httpClient,
            sourceOptions
        )

        pangeaSources.add(pangeaSource)
    }

    fun addAlertType(type: TWCMapSDKAlertLayerType) {
        types.add(type)
        setupLayer()
    }

    private fun setupAlertLayerOptions() {
        // Styles are sorted by descending priority first, and filter keeps that order, so the
        // styler receives matching styles highest priority first. While types is empty, as right
        // after construction, the styler gets an empty list.
        val alertLayerOptions = TWCMapSDKAlertStyleXMLParser(context)
            .loadAlertStyles(R.raw.map_alert_styles)
            .sortedByDescending { it.priority }

        val filteredAlertLayerOption = alertLayerOptions.filter { types.contains(it.layerCode) }

        styler.updateStyles(filteredAlertLayerOption)
    }

    override fun clear() {
        // nothing to do here
    }

    companion object {
        private const val SUN_ALERT_PRODUCT_KEY = "648"
    }
}
