package com.weather.pangea.time

import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * A length of time.
 *
 * @param duration the length; the difference of two instants may be passed directly
 */
class TimeSpan(val duration: Duration) : Comparable<TimeSpan> {
    /**
     * The sum of the given parts; with no argument the span is zero.
     */
    constructor(
        days: Long = 0,
        hours: Long = 0,
        minutes: Long = 0,
        seconds: Long = 0,
        milliseconds: Long = 0
    ) : this(days.days + hours.hours + minutes.minutes + seconds.seconds + milliseconds.milliseconds)

    /** The span in whole milliseconds, rounded toward zero. */
    val inWholeMilliseconds: Long get() = duration.inWholeMilliseconds

    /** The span in milliseconds, fractions included. */
    val totalMilliseconds: Double get() = duration.toDouble(DurationUnit.MILLISECONDS)

    operator fun plus(other: TimeSpan): TimeSpan = TimeSpan(duration + other.duration)

    /**
     * The result may be negative when other is longer.
     */
    operator fun minus(other: TimeSpan): TimeSpan = TimeSpan(duration - other.duration)

    /**
     * Ordering by duration allows checks such as rate <= ZERO.
     */
    override fun compareTo(other: TimeSpan): Int = duration.compareTo(other.duration)

    /**
     * Equal by length alone: TimeSpan(minutes = 1) equals TimeSpan(seconds = 60).
     */
    override fun equals(other: Any?): Boolean = other is TimeSpan && duration == other.duration

    override fun hashCode(): Int = duration.hashCode()

    override fun toString(): String = duration.toString()

    companion object {
        // Same value as TimeSpan() with no arguments.
        val ZERO = TimeSpan(Duration.ZERO)
    }
}

/**
 * The current time of the system clock.
 */
val currentTime: Instant get() = Clock.System.now()

/**
 * The length of time between [a] and [b], whichever comes first.
 */
fun timeSpanFrom(a: Instant, b: Instant): TimeSpan = TimeSpan((a - b).absoluteValue)

/**
 * The instant [span] before this one.
 */
operator fun Instant.minus(span: TimeSpan): Instant = this - span.duration
