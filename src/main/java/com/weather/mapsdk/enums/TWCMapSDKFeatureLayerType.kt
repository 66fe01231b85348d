package com.weather.mapsdk.enums

import com.weather.pangea.geography.GeoPoint

/**
 * The feature layers the SDK can show, each loaded from one product of the data service.
 */
enum class TWCMapSDKFeatureLayerType(private val productKey: String) {
    Earthquakes("earthquakes"),
    TemperaturePlots("temperaturePlots"),
    Lightning("lightning"),
    StormCells("stormCells"),
    TropicalTracks("tropicalTracks"),
    /**
     * Shares its product key with TropicalTracks, so both load the same data. geoPoint is the same
     * for every type.
     */
    TestTropicalTracks("tropicalTracks");

    /**
     * The point a type starts around; Lightning filters its strikes to a circle around it until
     * the layer is moved. It is the middle of the contiguous United States.
     */
    val geoPoint: GeoPoint = GeoPoint(-98.58, 39.83)

    fun productKey(): String = productKey
}
