/*
 * Creates a SUN-backed feature layer for a given feature type, choosing the styler, source
 * endpoint, filter and overlap behaviour from that type. initStyler has to run before setupLayer,
 * because setupLayer passes whatever mapStyler holds, possibly null, to the layer options.
 * Lightning layers are limited to features near a point: first the type's geoPoint, and later any
 * point given to resetLightningLocation. Each setupLayer call appends a new layer to pangeaLayers
 * and returns only that new layer.
 */
package com.weather.mapsdk.layers

import android.content.Context
import com.weather.mapsdk.TWCMapSDK
import com.weather.mapsdk.enums.TWCMapSDKFeatureLayerType
import com.weather.mapsdk.enums.TWCOptions
import com.weather.mapsdk.exception.TWCMapException
import com.weather.mapsdk.filter.TWCMapSDKFeatureFilter
import com.weather.mapsdk.props.MapOptions
import com.weather.mapsdk.styler.TWCMapSDKDefaultStyler
import com.weather.mapsdk.styler.TWCMapSDKEarthquakeStyler
import com.weather.mapsdk.styler.TWCMapSDKLightningStyler
import com.weather.mapsdk.styler.TWCMapSDKStormCellsStyler
import com.weather.mapsdk.styler.TWCMapSDKTempPlotsStyler
import com.weather.mapsdk.styler.TWCMapSDKTropicalTracksStyler
import com.weather.mapsdk.utils.LocationHelper
import com.weather.pangea.data.Validity
import com.weather.pangea.geography.GeoCircle
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.geography.toMiles
import com.weather.pangea.layer.Layer
import com.weather.pangea.layer.feature.FeatureLayer
import com.weather.pangea.layer.feature.FeatureLayerOptions
import com.weather.pangea.mapbox.MapboxViewport
import com.weather.pangea.source.feature.SunFeatureSource
import com.weather.pangea.source.feature.SunFeatureSourceOptions

class TWCMapSDKFeatureLayer(val type: TWCMapSDKFeatureLayerType) : TWCMapSDKLayer() {

    private var mapStyler: TWCMapSDKDefaultStyler? = null

    internal fun initStyler(context: Context, mapboxViewport: MapboxViewport) {
        // The when covers every layer type. The two tropical variants share one styler class, and
        // the test variant passes an extra true flag.
        mapStyler = when (type) {
            TWCMapSDKFeatureLayerType.Earthquakes -> TWCMapSDKEarthquakeStyler(
                context,
                mapboxViewport
            )

            TWCMapSDKFeatureLayerType.TemperaturePlots -> TWCMapSDKTempPlotsStyler(
                context,
                mapboxViewport
            )

            TWCMapSDKFeatureLayerType.Lightning -> TWCMapSDKLightningStyler(
                context,
                mapboxViewport
            )

            TWCMapSDKFeatureLayerType.StormCells -> TWCMapSDKStormCellsStyler(
                context,
                mapboxViewport
            )

            TWCMapSDKFeatureLayerType.TropicalTracks -> TWCMapSDKTropicalTracksStyler(
                context,
                mapboxViewport
            )
            TWCMapSDKFeatureLayerType.TestTropicalTracks -> TWCMapSDKTropicalTracksStyler(
                context,
                mapboxViewport,
                true
            )
        }
    }

    override fun setupLayer(): List<Layer> {
        // Authentication and the SUN key are checked on every call, so building a layer before the
        // SDK is set up throws.
        if (TWCMapSDK.isAuthenticated.not()) {
            throw TWCMapException("MapSDK is not authenticated.")
        }
        val sunApiKey = (TWCMapSDK.optionsHolder.get(TWCOptions.MapOptions) as MapOptions).sunApiKey
        if (sunApiKey == null) {
            throw TWCMapException("Missing required SUN API KEY to add or remove layers.")
        }

        val sourceOptions =
            SunFeatureSourceOptions().withFilter { list -> list.take(1) }
                .withValidity(Validity.INFINITE)
        // Only the test tropical type swaps in a different API endpoint; every other type keeps
        // the source options' default.
        val endpointOptions = if (type == TWCMapSDKFeatureLayerType.TestTropicalTracks)
            sourceOptions.withEndpoint("https://qaapi.example/v2/vector-api/") else sourceOptions
        val pangeaSource = SunFeatureSource(
            type.productKey(),
            sunApiKey,
            TWCMapSDK.httpClient,
            endpointOptions
        )

        val options =
            FeatureLayerOptions()
                .withIsAnimate(false)
                .withId(getFeatureLayerId(type))
                .withFeatureStyler(mapStyler)

        if (type == TWCMapSDKFeatureLayerType.Lightning) {
            // The filter circle has a fixed 100-mile radius, converted with toMiles before the
            // GeoCircle is built.
            val range = 100.0.toMiles()
            val geoCircle = GeoCircle(type.geoPoint, range)

            options.withFeatureFilterer(TWCMapSDKFeatureFilter(geoCircle))
        }

        val layer = FeatureLayer(pangeaSource, options).apply {
            // Image overlap is turned off only for the two tropical track types; all other types
            // allow it.
            imageOverlapEnabled =
                (type != TWCMapSDKFeatureLayerType.TropicalTracks && type != TWCMapSDKFeatureLayerType.TestTropicalTracks)
        }

        val layers = mutableListOf<Layer>(layer)

        pangeaLayers.addAll(layers)
        return layers
    }

    fun resetLightningLocation(lat: Double, long: Double) {

        // Out-of-range coordinates return early, leaving the current filter in place.
        if (!LocationHelper.isValidLatLong(lat, long)) {
            // keeps invalid coordinates away from GeoPoint.
            return
        }

        pangeaLayers.forEach {
            if (it is FeatureLayer) {
                val range = 100.0.toMiles()
                // GeoPoint takes longitude first, so the arguments are swapped relative to this
                // method's (lat, long) order. Every FeatureLayer held here gets a new 100-mile
                // filter, whatever its type.
                val geoCircle = GeoCircle(GeoPoint(long, lat), range)
                it.setFeatureFilterer(TWCMapSDKFeatureFilter(geoCircle))
            }
        }
    }

    override fun clear() {
        // do nothing here.
    }

    companion object {
        /**
         * Builds an id from the product key and enum name. For example, key K with type Lightning
         * gives feature_K_Lightning.
         */
        internal fun getFeatureLayerId(layerType: TWCMapSDKFeatureLayerType) =
            "feature_" + layerType.productKey() + "_" + layerType.name
    }
}
