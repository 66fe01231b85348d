package com.weather.pangea.data

import com.weather.pangea.core.Point

/**
 * The clustering state of one [feature] at its pixel [position], used by [FeatureClusterer].
 *
 * A feature either starts a cluster (it is a center) or joins the nearest center so far.
 */
internal class FeatureClusterInfo(val feature: PointFeature, val position: Point) {
    /** True once the feature started a cluster or joined one. */
    var visited = false

    /** The squared pixel distance to the center of its cluster; a center has zero. */
    var distanceToCluster = Double.POSITIVE_INFINITY

    /**
     * Null until the feature starts or joins a cluster. A center points to itself, which is what
     * createCluster checks.
     */
    private var center: FeatureClusterInfo? = null

    /** The features of the cluster this one is the center of, itself first. */
    private val members = LinkedHashSet<FeatureClusterInfo>()

    /**
     * Makes this feature the center of a new cluster.
     */
    fun startCluster() {
        // Joining itself at distance zero makes it a center. If it is the first to join, it also
        // leads its own members.
        joinCenter(this, 0.0)
    }

    /**
     * Moves this feature into the cluster of [cluster], [distance] away from its center.
     */
    fun addToCluster(cluster: FeatureClusterInfo, distance: Double) {
        joinCenter(cluster, distance)
    }

    private fun joinCenter(cluster: FeatureClusterInfo, distance: Double) {
        // Leaving the old cluster first keeps each feature in exactly one members set.
        center?.members?.remove(this)
        center = cluster
        // LinkedHashSet keeps join order, so the group lists members in the order they joined.
        cluster.members += this
        visited = true
        distanceToCluster = distance
    }

    /**
     * The group of this cluster, with the center as its origin, or null if this feature is not
     * a center.
     */
    fun createCluster(): FeatureGroup? =
        if (center !== this) null
        else FeatureGroup(feature.geometry, members.mapTo(LinkedHashSet()) { it.feature })
}
