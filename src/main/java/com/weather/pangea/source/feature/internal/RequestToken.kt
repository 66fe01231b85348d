package com.weather.pangea.source.feature.internal

import com.weather.pangea.data.DataTile
import com.weather.pangea.data.DataTime

/**
 * Identifies a feature fetch: equal tokens mean the same tiles, time, expiry iteration and options.
 */
internal data class RequestToken(
    val tiles: List<DataTile>,
    val responseTime: DataTime?,
    val expireIteration: Long,
    val cacheForever: Boolean,
    val blend: Boolean,
    val preload: Boolean
)
