/*
 * Groups point features at one zoom level by projecting them to Mercator pixels and indexing them
 * in a quad tree. Each feature not yet visited, in input order, starts a cluster and claims its
 * neighbors; infos that yield null are dropped from the result.
 */
package com.weather.pangea.data

import com.weather.pangea.core.Bounds
import com.weather.pangea.core.Point
import com.weather.pangea.core.QuadTree
import com.weather.pangea.core.Size
import com.weather.pangea.geography.MercatorProjection
import java.util.concurrent.CancellationException

internal class FeatureClusterer(private val spread: Double) {

    fun cluster(
        features: List<PointFeature>,
        zoom: Double,
        isCanceled: () -> Boolean
    ): List<FeatureGroup> {
        val size = MercatorProjection.calculateSize(zoom)
        val tree = QuadTree(Bounds(0.0, size.height, size.width, 0.0))
        val clusters = features.map { feature ->
            val point = MercatorProjection.convertToPixelWithWidth(feature.geometry, size.width)
            FeatureClusterInfo(feature, point).also { cluster ->
                tree.add(point, cluster)
            }
        }

        clusters.forEach { cluster ->
            if (isCanceled()) throw CancellationException("Feature clustering was canceled")
            if (cluster.visited) return@forEach

            cluster.startCluster()
            tree.retrieve(cluster.position.createBoundsFromSpread()).filterIsInstance<FeatureClusterInfo>().forEach { other ->
                if (other == cluster) return@forEach

                val distance = cluster.position.distanceSquared2D(other.position)
                // A neighbor that is already claimed moves only to a strictly closer center,
                // measured by squared pixel distance.
                if (distance < other.distanceToCluster) {
                    other.addToCluster(cluster, distance)
                }
            }
        }

        return clusters.mapNotNull(FeatureClusterInfo::createCluster)
    }

    /**
     * Search square of half-width spread: point (100, 50) with spread 10 covers x 90..110 and y
     * 40..60.
     */
    private fun Point.createBoundsFromSpread(): Bounds =
        Bounds(x - spread, y + spread, x + spread, y - spread)
}
