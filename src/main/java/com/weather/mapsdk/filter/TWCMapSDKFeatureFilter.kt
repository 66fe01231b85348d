/*
 * Keeps only features whose geometry bounds intersect the circle's bounds, so it is a box overlap
 * test rather than an exact distance check.
 */
package com.weather.mapsdk.filter

import com.weather.pangea.data.Feature
import com.weather.pangea.geography.GeoCircle
import com.weather.pangea.layer.feature.FeatureFilterer

class TWCMapSDKFeatureFilter(private val geoCircle: GeoCircle): FeatureFilterer {

    override fun filterFeatures(features: List<Feature>): List<Feature> =
        features.filter { it.geometry.bounds.intersects(geoCircle.bounds, true) }
}
