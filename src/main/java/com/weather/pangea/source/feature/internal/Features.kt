package com.weather.pangea.source.feature.internal

import com.weather.pangea.data.DataTimeInstant
import com.weather.pangea.data.DataTimeRange
import com.weather.pangea.data.Feature
import com.weather.pangea.data.FeatureOptions
import com.weather.pangea.data.Validity
import kotlinx.datetime.Instant

/**
 * Adjusts the options of each parsed feature from its raw GeoJSON object and its properties;
 * returning false drops the feature.
 */
typealias Customize = FeatureOptions.(geoProperties: Map<String, Any>, properties: Map<String, Any?>) -> Boolean

/**
 * Keeps only the features valid at [time]: those without a time, and those whose time (judged
 * with [validity] when given, else with its own) is valid then. A null [time] keeps every feature.
 */
internal fun Sequence<Feature>.validateFeatures(time: Instant?, validity: Validity?): Sequence<Feature> =
    if (time == null) this else filter { feature ->
        val featureTime = feature.time ?: return@filter true
        // Without [validity], a feature's own validity judges it. A time that is not an instant is
        // taken to be a DataTimeRange.
        when {
            validity == null -> featureTime
            featureTime is DataTimeInstant -> featureTime.copy(validity = validity)
            else -> (featureTime as DataTimeRange).copy(validity = validity)
        }.validate(time)
    }

/**
 * Puts [feature] under its id and time, so a feature found in several tiles is kept once while
 * the same id at other times stays apart (for dedupe to choose from).
 */
internal fun MutableMap<String, Feature>.add(feature: Feature) {
    // Feature "a" at time t is stored under "a@t". A feature without a time is stored under
    // "a@null", so features sharing an id but with different times stay apart.
    put("${feature.id}@${feature.time}", feature)
}
