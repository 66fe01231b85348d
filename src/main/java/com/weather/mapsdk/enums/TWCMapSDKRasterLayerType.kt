package com.weather.mapsdk.enums

import com.weather.mapsdk.layers.TWCLooping
import com.weather.pangea.source.raster.SunRasterSourceOptions

/**
 * The raster layers the SDK can show. Each type names the products of the data service it loads
 * for its observed and its future frames, and how far back and ahead its loop reaches.
 */
enum class TWCMapSDKRasterLayerType(
    private val observedProductIds: List<String>,
    private val futureProductIds: List<String>,
    private val looping: TWCLooping,
    private val title: String
) {
    /** The national radar: two hours observed and one hour forecast, in five-minute steps. */
    Radar(listOf("radar"), listOf("radarFcst"), TWCLooping(120, 60, 300, 300), "Radar"),

    /** The radar forecast for the next 24 hours in hourly steps, with no observed frames. */
    RadarFcst24hr(emptyList(), listOf("radarFcst"), TWCLooping(0, 1440, 0, 3600), "Radar Forecast 24 Hours");

    /**
     * Empty for RadarFcst24hr, which has no observed frames.
     */
    fun observedProducts(): List<String> = observedProductIds

    fun futureProducts(): List<String> = futureProductIds

    /**
     * Radar's TWCLooping(120, 60, 300, 300) spans 24 five-minute steps back and 12 ahead.
     * RadarFcst24hr's 1440 minutes at 3600 s give 24 hourly steps.
     */
    fun looping(): TWCLooping = looping

    /** A new options object for each source, so sources never share one. */
    fun options(): SunRasterSourceOptions = SunRasterSourceOptions()

    fun displayName(): String = title
}
