package com.weather.pangea.source.feature

import com.weather.pangea.core.EventSource
import com.weather.pangea.data.Feature
import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.source.FetchProgress
import com.weather.pangea.source.Source
import kotlinx.datetime.Instant

/**
 * A source of features by region, zoom and time.
 */
abstract class FeatureSource(id: String) : Source(id) {
    /**
     * Fetches the features in [bounds] at [zoomLevel] for [time]. The progress's result is a
     * `Set<Feature>`, and [listener] gets the progress again as tiles arrive. Null means the fetch
     * is the same as the one [FeatureFetchOptions.token] came from, so nothing is done.
     */
    abstract fun fetch(
        bounds: GeoBounds,
        zoomLevel: Int,
        time: Instant,
        options: FeatureFetchOptions,
        listener: ((FetchProgress) -> Unit)?
    ): FetchProgress?

    /** Features that are gone from the source (evicted or expired). */
    abstract val removed: EventSource<Set<Feature>>
}
