package com.weather.pangea.data

import com.weather.pangea.core.ComparableRange
import com.weather.pangea.time.TimeSpan
import com.weather.pangea.time.timeSpanFrom
import kotlinx.datetime.Instant

/**
 * The time of a piece of data: a single [DataTimeInstant] or a [DataTimeRange].
 *
 * Data times order by their start (a range also by its end); against an [Instant] a range that
 * holds the instant compares as equal.
 */
sealed class DataTime : Comparable<DataTime> {
    /** How long around this time the data counts as valid. */
    abstract val validity: Validity

    /** The run (for example of a forecast model) that produced the data, if known. */
    abstract val runtime: Instant?

    /** The iteration of the run, if known. */
    abstract val iteration: Int?

    internal abstract val start: Instant
    internal abstract val end: Instant

    /**
     * True if the data is valid at [time]: from [Validity.backward] before the start to
     * [Validity.forward] after the end, both edges included.
     */
    fun validate(time: Instant): Boolean =
        if (time < start) start - time <= validity.backward.duration
        else time <= end || time - end <= validity.forward.duration

    /**
     * How far [time] lies from this time; zero inside a range.
     */
    fun difference(time: Instant): TimeSpan = when {
        // Before the start the distance is measured from the start, and after the end from the
        // end.
        time < start -> timeSpanFrom(start, time)
        time > end -> timeSpanFrom(end, time)
        else -> TimeSpan.ZERO
    }

    /**
     * An instant inside [start, end], edges included, compares as 0, so this order differs from
     * compareTo(DataTime).
     */
    operator fun compareTo(other: Instant): Int = when {
        end < other -> -1
        start > other -> 1
        else -> 0
    }

    /**
     * Orders by start, then by end, so an instant comes before a range that starts at it but ends
     * later. Validity, runtime and iteration are not compared, so unequal times can compare as 0.
     */
    override fun compareTo(other: DataTime): Int =
        compareValuesBy(this, other, DataTime::start, DataTime::end)
}

/**
 * Data valid at one [instant], widened by its [validity].
 */
data class DataTimeInstant(
    val instant: Instant,
    override val validity: Validity,
    override val runtime: Instant? = null,
    override val iteration: Int? = null
) : DataTime() {
    /**
     * Start and end are the same instant, so instants and ranges share every comparison above.
     */
    override val start: Instant get() = instant
    override val end: Instant get() = instant
}

/**
 * Data valid over a [range] of instants, widened by its [validity].
 */
data class DataTimeRange(
    val range: ComparableRange<Instant>,
    override val validity: Validity,
    override val runtime: Instant? = null,
    override val iteration: Int? = null
) : DataTime() {
    /**
     * Both ends of the range are included.
     */
    override val start: Instant get() = range.start
    override val end: Instant get() = range.endInclusive
}
