package com.weather.pangea.data

import kotlinx.datetime.Instant

/**
 * Settings given to a [Feature] when it is made; the feature copies them, so later changes to the
 * options do not reach it.
 *
 * @property id the feature's id; without one the feature gets a new unique id
 * @property expires when the feature expires, or null if it never does
 * @property time the data time of the feature
 * @property weight its weight when features are decluttered
 * @property levelOfDetail the zoom level the feature was made for, if any
 */
class FeatureOptions {
    /**
     * Null means each feature made from these options gets its own new id. Such features never
     * equal each other.
     */
    var id: String? = null
    var expires: Instant? = null
    var time: DataTime? = null
    var weight: Double = 0.0
    var levelOfDetail: Double? = null
}
