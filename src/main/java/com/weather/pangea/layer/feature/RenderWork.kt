package com.weather.pangea.layer.feature

import com.weather.pangea.data.Feature
import com.weather.pangea.data.FeatureGroup
import com.weather.pangea.geography.GeoBounds

/**
 * What a [FeatureRenderer] last drew.
 */
internal data class RenderWork(
    val features: Collection<Feature>,
    val clusters: Set<FeatureGroup>,
    val zoomLevel: Int,
    val bounds: GeoBounds
) {
    /**
     * The order of the features does not matter, since their overlays are drawn as a set.
     */
    fun isSameRender(features: Collection<Feature>, clusters: Set<FeatureGroup>, bounds: GeoBounds): Boolean =
        this.bounds == bounds && this.clusters == clusters &&
            (this.features === features || this.features.toHashSet() == features.toHashSet())
}
