package com.weather.pangea.source.feature.internal

import com.weather.pangea.data.DataTile
import com.weather.pangea.data.Feature
import com.weather.pangea.data.Validity
import com.weather.pangea.geography.MercatorProjection
import kotlinx.datetime.Instant

internal class Placeholder(
    internal val desiredTile: DataTile,
    private val placeholderTile: DataTile,
    time: Instant?,
    validity: Validity?
) : Comparable<Placeholder> {
    internal val features: List<Feature> = MercatorProjection.convertToBounds(desiredTile).let { desiredBounds ->
        (placeholderTile.data ?: emptySet())
            .asSequence()
            .validateFeatures(time, validity)
            .filter {
                desiredBounds.intersects(it.bounds)
            }
            .toList()
    }

    /**
     * Ordering uses only the placeholder tile's z value; desiredTile plays no part.
     */
    override fun compareTo(other: Placeholder) =
        placeholderTile.z compareTo other.placeholderTile.z
}
