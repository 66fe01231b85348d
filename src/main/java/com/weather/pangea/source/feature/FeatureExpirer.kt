/*
 * Declares the feature expiry contract with enabled and disabled factories, plus helpers that
 * split a tile's features into kept and expired sets.
 */
package com.weather.pangea.source.feature

import com.weather.pangea.core.Cache
import com.weather.pangea.core.TriggerableEventSource
import com.weather.pangea.data.DataTile
import com.weather.pangea.data.Feature
import kotlinx.datetime.Instant

public interface FeatureExpirer {

    public val expireTime: Instant?
    public val iteration: Long
    public fun removeExpiredFromCache(cache: Cache, removedSource: TriggerableEventSource<Set<Feature>>): Boolean
    public fun Set<Feature>.expireFeaturesIfExpireIsState(time: Instant?): Set<Feature>

    public companion object {
        public fun enabled(): FeatureExpirer = DefaultFeatureExpirer()
        public fun disabled(): FeatureExpirer = DisabledFeatureExpirer
    }
}

/**
 * A null on either side never counts as expired, and an expiry equal to the time does count.
 */
internal fun Instant?.isExpiredBy(time: Instant?) =
    this != null && time != null && this <= time

@Suppress("ReturnCount")
internal fun DataTile.expireFeatures(
    time: Instant?,
    collector: MutableCollection<Feature>
): DataTile? {
    val original = data ?: emptySet()
    // Expired features go to collector.
    val kept = HashSet<Feature>().apply {
        original.forEach {
            (it.expires.isExpiredBy(time)).also { expired ->
                if (expired) {
                    collector.add(it)
                }
                if (!expired) {
                    add(it)
                }
            }
        }
    }
    // Returning null when kept equals the original data lets mapNotNull in removeExpiredFromCache
    // skip tiles that did not change.
    return if (kept == original) null else changeData(kept)
}
