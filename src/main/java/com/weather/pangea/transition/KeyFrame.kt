package com.weather.pangea.transition

import com.weather.pangea.time.TimeSpan

/**
 * Computes the value between [start] and [end] at [progress], from 0 at start to 1 at end.
 */
typealias Interpolate<T> = (start: T, end: T, progress: Double) -> T

/**
 * A step of a [Transition]: over [span] the value moves to [value].
 *
 * @param easing maps the linear progress through the span, 0 to 1, to the progress handed to the
 * interpolator; linear by default
 */
class KeyFrame<T>(
    val span: TimeSpan,
    val value: T,
    val easing: (progress: Double) -> Double = { it }
)

/**
 * A [Transition] of a double, interpolated linearly between key frame values.
 */
@Suppress("FunctionName")
fun DoubleTransition(
    startValue: Double,
    keyFrames: List<KeyFrame<Double>>,
    isReversed: Boolean = false,
    playRate: TimeSpan?,
    onChange: (Double) -> Unit
): Transition<Double> = Transition(
    startValue,
    keyFrames,
    { start, end, progress -> start + (end - start) * progress },
    isReversed,
    playRate,
    onChange
)
