package com.weather.pangea.time

import com.weather.pangea.core.Round
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToLong

/**
 * A group of [frames] spread evenly over [span]: frame 1 sits at the start of the span and the
 * last frame at its end. Frame numbers are counted from 1 within the span.
 */
data class FrameSpan(val frames: Int, val span: TimeSpan) {
    /**
     * The time from the start of the span to [frame]; frames before the first give zero and
     * frames past the last give the whole span.
     */
    fun getTimeForFrameMs(frame: Int): Long {
        if (frames <= 1 || frame <= 1) return 0
        // Integer division truncates. Example: 600000 ms over 3 frames puts frame 2 at 600000 * 1
        // / 2 = 300000.
        return span.inWholeMilliseconds * (frame.coerceAtMost(frames) - 1) / (frames - 1)
    }

    /**
     * The frame at [time] milliseconds after the start of the span, rounded by [round] when the time
     * falls between two frames; times outside the span give the first or the last frame.
     */
    fun findFrame(time: Long, round: Round): Int {
        val length = span.inWholeMilliseconds
        // Also avoids dividing by a zero length below.
        if (frames <= 1 || length <= 0) return 1
        // Example: 300000 ms into a 600000 ms span of 3 frames is 1.0 steps, which is frame 2.
        val steps = time.toDouble() * (frames - 1) / length
        val step = when (round) {
            Round.DOWN -> floor(steps).toLong()
            Round.NEAREST -> steps.roundToLong()
            Round.UP -> ceil(steps).toLong()
        }
        // Clamped, so negative or overlong times give frame 1 or the last frame.
        return (step + 1).coerceIn(1, frames.toLong()).toInt()
    }
}
