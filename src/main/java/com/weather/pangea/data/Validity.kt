package com.weather.pangea.data

import com.weather.pangea.time.TimeSpan
import kotlin.time.Duration

/**
 * How long around its own instant a [DataTime] counts as valid.
 *
 * @param forward how long after its instant a time stays valid
 * @param backward how long before its instant a time is already valid
 */
data class Validity(val forward: TimeSpan, val backward: TimeSpan) {
    /**
     * Duration.INFINITE both ways means a time with this validity never stops counting as valid.
     */
    companion object {
        /**
         * Valid at every time, in both directions.
         */
        val INFINITE = Validity(TimeSpan(Duration.INFINITE), TimeSpan(Duration.INFINITE))
    }
}
