/*
 * A stateless singleton; each member returns a constant or its input unchanged, so the cache is
 * never touched and removed features are never reported.
 */
package com.weather.pangea.source.feature

import com.weather.pangea.core.Cache
import com.weather.pangea.core.TriggerableEventSource
import com.weather.pangea.data.Feature
import kotlinx.datetime.Instant

/**
 * Expires nothing: features stay until their tiles leave the cache.
 */
internal object DisabledFeatureExpirer : FeatureExpirer {
    override val expireTime: Instant? get() = null

    /**
     * Fixed at 0, since no expiry pass ever runs to advance it.
     */
    override val iteration: Long get() = 0

    override fun removeExpiredFromCache(cache: Cache, removedSource: TriggerableEventSource<Set<Feature>>): Boolean = false

    /**
     * Returns the receiver set itself for any time, null included.
     */
    override fun Set<Feature>.expireFeaturesIfExpireIsState(time: Instant?): Set<Feature> = this
}
