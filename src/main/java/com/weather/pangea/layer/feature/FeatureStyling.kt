package com.weather.pangea.layer.feature

import com.weather.pangea.data.Feature
import com.weather.pangea.data.FeatureGroup
import com.weather.pangea.overlay.Overlay

/**
 * Picks the features a [FeatureLayer] shows.
 */
fun interface FeatureFilterer {
    /**
     * The returned list is what the layer shows; an empty list shows nothing.
     */
    fun filterFeatures(features: List<Feature>): List<Feature>
}

/**
 * Turns one feature into the overlays that draw it.
 */
fun interface FeatureStyler {
    fun style(feature: Feature): List<Overlay>
}

/**
 * Turns one cluster of point features into the overlays that draw it.
 */
fun interface ClusterStyler {
    /**
     * The group holds the point features joined into one cluster.
     */
    fun style(group: FeatureGroup): List<Overlay>
}
