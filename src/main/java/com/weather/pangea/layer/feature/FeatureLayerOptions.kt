package com.weather.pangea.layer.feature

import com.weather.pangea.core.nextId
import com.weather.pangea.data.Feature

/**
 * Builder for the options of a [FeatureLayer]. Each `with` call changes these options and returns
 * them.
 */
class FeatureLayerOptions {
    /**
     * Each options object draws its own id from nextId, so builders that never call withId do not
     * share one id.
     */
    var id: String = nextId("feature-layer")
        private set

    /** Whether the layer shows its features at the animator's time; otherwise at the current time. */
    var isAnimate: Boolean = true
        private set

    /** Draws each feature; without one nothing is drawn. */
    var featureStyler: FeatureStyler? = null
        private set

    var featureFilterer: FeatureFilterer? = null
        private set

    var featureComparator: Comparator<Feature>? = null
        private set

    /** Draws each cluster; point features are clustered only when it is set. */
    var clusterStyler: ClusterStyler? = null
        private set

    /** How near, in screen pixels, points must be to join a cluster. */
    var clusterSpread: Double = 40.0
        private set

    /** Groups with fewer points are dissolved into their features. */
    var clusterMinimumPoints: Int = 2
        private set

    /**
     * apply returns this same object, not a copy, so every with call edits the one set of options.
     */
    fun withIsAnimate(isAnimate: Boolean): FeatureLayerOptions = apply { this.isAnimate = isAnimate }

    fun withId(id: String): FeatureLayerOptions = apply { this.id = id }

    fun withFeatureStyler(featureStyler: FeatureStyler?): FeatureLayerOptions =
        apply { this.featureStyler = featureStyler }

    fun withFeatureFilterer(featureFilterer: FeatureFilterer?): FeatureLayerOptions =
        apply { this.featureFilterer = featureFilterer }

    fun withFeatureComparator(featureComparator: Comparator<Feature>?): FeatureLayerOptions =
        apply { this.featureComparator = featureComparator }

    /**
     * Spread and minimum points default to the current values, so passing only a styler keeps
     * earlier cluster settings. Passing null for the styler stops clustering but leaves spread and
     * minimum points as they were.
     */
    fun withClusterStyler(
        clusterStyler: ClusterStyler?,
        spread: Double = clusterSpread,
        minimumPoints: Int = clusterMinimumPoints
    ): FeatureLayerOptions = apply {
        this.clusterStyler = clusterStyler
        clusterSpread = spread
        clusterMinimumPoints = minimumPoints
    }
}
