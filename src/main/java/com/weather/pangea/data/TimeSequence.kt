package com.weather.pangea.data

import kotlinx.datetime.Instant

/**
 * Represents a sorted [List] of [DataTime]s, latest first.
 * All [DataTime]s have the same [runtime].
 */
data class TimeSequence(
    val runtime: Instant?,
    val times: List<DataTime>
) {
    /**
     * Checked at construction, so every TimeSequence keeps one runtime and latest-first order.
     */
    init {
        require(times.all { it.runtime == runtime }) { "The runTimes in times, ${times.map { it.runtime } } do not match runTime, $runtime"}
        require(times.isSorted()) { "The times, $times, are not sorted" }
    }

    /**
     * Find the closest [DataTime] to [time],
     * considering only those where [DataTime.validate] returns true.
     *
     * If there are multiple [DataTime]s that are closest, then pick the [DataTime]
     * that is earlier.
     */
    fun findClosest(time: Instant): DataTime? {
        // Ties on distance favour the time before the query instant, because it sorts as 0.
        return findAllValid(time).minWithOrNull(compareBy(
            { it.difference(time)},
            {if(it < time) 0 else 1 }
        ))
    }

    /**
     * Find all times that are valid at [time]
     */
    fun findAllValid(time: Instant): List<DataTime> {
        return times.filter {
            it.validate(time)
        }
    }
}
