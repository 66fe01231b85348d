/*
 * Rebuilds each time sequence for the sliding temporal: filterDataTimes runs the filter over a
 * sequence's times, then stamps the validity bounds onto its first and last times through copy,
 * using merge when only one time remains. Each result keeps the sequence's runtime.
 */
@file:JvmName("SimpleSlidingTemporalKt")

package com.weather.pangea.data

/**
 * Identity filter, leaving every sequence's times unchanged.
 */
internal val defaultFilter: (List<DataTime>) -> List<DataTime> = { it }

/**
 * Applies [filter] to the times of each sequence.
 * The first (latest) time gets [latestValidity] and the last (earliest) time
 * gets [earliestValidity]; a single time gets both merged.
 */
internal fun filterDataTimes(
    sequences: List<TimeSequence>,
    filter: (List<DataTime>) -> List<DataTime>,
    earliestValidity: Validity?,
    latestValidity: Validity?
): List<TimeSequence> {
    val result: MutableList<TimeSequence> = ArrayList()
    for (timeSequence in sequences) {
        val newTimes: MutableList<DataTime> = ArrayList()
        // The filter's output must keep the runtime and latest-first order, since TimeSequence's
        // init throws otherwise.
        val filteredTimes = filter(timeSequence.times)
        filteredTimes.forEachIndexed { i, item ->
            var elem = item
            // A lone time is both the latest and the earliest, so it takes both validities
            // combined.
            if (filteredTimes.size == 1) {
                val singleTimeValidity = merge(earliestValidity, latestValidity)
                if (singleTimeValidity != null) {
                    elem = copy(elem, singleTimeValidity)
                }
            } else if (i == 0 && latestValidity != null) {
                // Index 0 is the latest time, because sequences are sorted latest first.
                elem = copy(elem, latestValidity)
            } else if (i == filteredTimes.lastIndex && earliestValidity != null) {
                elem = copy(elem, earliestValidity)
            }
            newTimes.add(elem)
        }
        result.add(timeSequence.copy(times = newTimes))
    }
    return result
}

private fun merge(earliestValidity: Validity?, latestValidity: Validity?): Validity? {
    // With one side null the other is used as is; both null gives null, so no validity is applied.
    return if (earliestValidity == null) {
        latestValidity
    } else {
        if (latestValidity != null) {
            // Takes the wider reach on each side; forward 1, backward 5 merged with forward 3,
            // backward 2 gives forward 3, backward 5.
            Validity(
                maxOf(earliestValidity.forward, latestValidity.forward),
                maxOf(earliestValidity.backward, latestValidity.backward)
            )
        } else {
            earliestValidity
        }
    }
}


private fun copy(dataTime: DataTime, validity: Validity): DataTime {
    // An unchanged validity returns the same instance instead of a copy.
    return if (dataTime.validity != validity) {
        when (dataTime) {
            is DataTimeInstant -> {
                DataTimeInstant(
                    instant = dataTime.instant,
                    validity = validity,
                    dataTime.runtime,
                    dataTime.iteration
                )
            }
            is DataTimeRange -> {
                DataTimeRange(
                    range = dataTime.range,
                    validity = validity,
                    dataTime.runtime,
                    dataTime.iteration
                )
            }
        }
    } else {
        dataTime
    }
}
