/*
 * Holds one snapshot of features together with the settings for filtering, sorting and clustering
 * them. processFeatures turns it into the plain features to draw and the clusters that stand in
 * for grouped points. It runs the filter first, then the sort, then clustering, checking
 * isCanceled between steps and passing it on to the clusterer.
 */
package com.weather.pangea.layer.feature

import com.weather.pangea.data.Feature
import com.weather.pangea.data.FeatureClusterer
import com.weather.pangea.data.FeatureGroup
import com.weather.pangea.data.PointFeature
import com.weather.pangea.geography.Declutterer
import com.weather.pangea.geography.GeoPoint
import java.util.concurrent.CancellationException

internal data class FeatureProcessWork(
    internal val features: Set<Feature>,
    val clusterZoomLevel: Double,
    val featureFilterer: FeatureFilterer?,
    val featureComparator: Comparator<Feature>?,
    val featureDeclutterer: Declutterer?,
    val clusterer: FeatureClusterer?,
    val clusterMinimumPoints: Int
) {
    /**
     * A comparator on its own does not count as needing processing.
     */
    internal val requiresProcessing: Boolean
        get() = featureFilterer != null || clusterer != null

    internal fun processFeatures(
        isCanceled: () -> Boolean = { false }
    ): Pair<List<Feature>, Set<FeatureGroup>> {
        // Without a filterer, every feature passes through in the set's iteration order.
        var filteredFeatures = featureFilterer?.filterFeatures(features.toList()) ?: features.toList()
        if (isCanceled()) throw CancellationException("Feature processing canceled")

        featureComparator?.let { filteredFeatures = filteredFeatures.sortedWith(it) }
        if (isCanceled()) throw CancellationException("Feature processing canceled")

        if (isCanceled()) throw CancellationException("Feature processing canceled")

        var clusters: Set<FeatureGroup> = emptySet()
        clusterer?.let {
            // Only cluster points
            val (pointFeatures, nonPointFeatures) = filteredFeatures.partition { feature -> feature.geometry is GeoPoint }

            // Groups smaller than clusterMinimumPoints are broken up. With a minimum of 3, a group
            // of 2 sends its 2 points back to the plain list, while a group of 5 becomes one
            // cluster.
            val (smallGroups, largeGroups) = it.cluster(pointFeatures as List<PointFeature>, clusterZoomLevel, isCanceled).partition { group ->
                group.features.size < clusterMinimumPoints
            }
            clusters = largeGroups.toHashSet()
            // Non-point features come first and the points from small groups follow, so the
            // comparator's order holds only within each part.
            filteredFeatures = nonPointFeatures + smallGroups.flatMap { group -> group.features }
        }
        return Pair(filteredFeatures, clusters)
    }
}
