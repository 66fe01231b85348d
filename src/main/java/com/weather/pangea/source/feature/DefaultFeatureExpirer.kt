/*
 * Removes expired features from every cached tile at the current time, writes back only the tiles
 * that changed, and reports the removed features through an event. Each removal bumps iteration,
 * and expireTime records the time of the last sweep.
 */
package com.weather.pangea.source.feature

import com.weather.pangea.core.Cache
import com.weather.pangea.core.TriggerableEventSource
import com.weather.pangea.data.DataTile
import com.weather.pangea.data.Feature
import com.weather.pangea.time.currentTime
import kotlinx.datetime.Instant

internal class DefaultFeatureExpirer : FeatureExpirer {

    override var expireTime: Instant? = null
        private set

    override var iteration: Long = 0
        private set

    override fun removeExpiredFromCache(
        cache: Cache,
        removedSource: TriggerableEventSource<Set<Feature>>
    ): Boolean {
        // The time is recorded even when nothing turns out to be expired. Every cache value must
        // be a DataTile, or the cast throws.
        expireTime = currentTime
        val removed = HashSet<Feature>()
        val updated = cache.entries.asSequence().mapNotNull { entry ->
            (entry.value as DataTile).expireFeatures(
                time = expireTime,
                collector = removed
            )?.let { expired ->
                entry.key to expired
            }
        }.toMap(HashMap())
        val hasRemoved = removed.isNotEmpty()
        if (hasRemoved) {
            cache.add(updated)
            removedSource.trigger(removed)
            ++iteration
        }
        return hasRemoved
    }

    @Suppress("NestedBlockDepth")
    override fun Set<Feature>.expireFeaturesIfExpireIsState(time: Instant?): Set<Feature> =
        if (time != expireTime) {
            HashSet<Feature>().apply {
                this@expireFeaturesIfExpireIsState.forEach {
                    if (!it.expires.isExpiredBy(expireTime)) {
                        add(it)
                    }
                }
            }
        } else this
}
