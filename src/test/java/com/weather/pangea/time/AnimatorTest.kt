/*
 * Tests Animator on Robolectric's paused main looper, where idle moves the looper's clock forward
 * and runs the tasks that come due. One test plays a storyboard and checks the exact order of
 * length, start, time, frame and stop events. The other checks findFrame for every Round value,
 * playhead moves and clamping when the storyboard shrinks.
 */
package com.weather.pangea.time

import android.os.Looper
import com.weather.pangea.core.Round
import java.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlinx.datetime.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AnimatorTest {
    private val start = Instant.parse("2024-05-01T00:00:00Z")

    /**
     * Advances the looper clock by ms and runs every task due in that time.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun playStepsThroughTheStoryBoardOnTheMainLooper() {
        val animator = Animator()
        animator.startTime = start
        // Each frame shows for 100 ms during play, and the last frame also dwells 300 ms.
        animator.playRate = TimeSpan(milliseconds = 100)
        animator.dwellRate = TimeSpan(milliseconds = 300)
        val log = mutableListOf<Any>()
        // Setting the storyboard fires length 3 before play starts.
        animator.playhead.lengthChanged.subscribe { log += "length $it" }
        animator.started.subscribe { log += "started" }
        animator.timeChanged.subscribe { log += it.time }
        animator.frameChanged.subscribe { log += it }
        animator.stopped.subscribe { log += "stopped" }
        // Three frames over two hours lie one hour apart: 2 h / (3 - 1) = 1 h.
        animator.storyBoard = listOf(FrameSpan(3, TimeSpan(hours = 2)))
        animator.play()
        idle(100)
        // One 100 ms play step moves from frame 1 to frame 2, one hour on.
        assertEquals(start + 1.hours, animator.time)
        idle(400)
        // The last frame rests for the dwell rate as well.
        assertEquals(3, animator.playhead.frame)
        // The next step wraps back to frame 1 at the start time, which is logged before the stop.
        idle(100)
        animator.stop()
        // After stop, a further second of looper time adds nothing except "stopped".
        idle(1000)
        assertEquals(
            listOf("length 3", "started", start + 1.hours, 2, start + 2.hours, 3, start, 1, "stopped"),
            log
        )
    }

    @Test
    fun framesAndTimesFollowTheStoryBoardWithEachRound() {
        val animator = Animator()
        animator.startTime = start
        // Frames at 0, 1 and 2 hours, a gap, then frames at 3 and 4 hours.
        animator.storyBoard = listOf(
            FrameSpan(3, TimeSpan(hours = 2)),
            FrameSpan(0, TimeSpan(hours = 1)),
            FrameSpan(2, TimeSpan(hours = 1))
        )
        // Gives one frame per Round entry, in declaration order.
        fun frames(minutes: Int) = Round.entries.map { animator.findFrame(start + minutes.minutes, it) }
        assertEquals(listOf(1, 1, 2), frames(20))
        // 140 minutes falls in the gap between frame 3 (2 h) and frame 4 (3 h); only the last
        // Round entry picks 4.
        assertEquals(listOf(3, 3, 4), frames(140))
        // 160 minutes is nearer 3 h, so the middle entry now picks 4 as well.
        assertEquals(listOf(3, 4, 4), frames(160))
        // Times before the first frame clamp to frame 1, and times after the last frame clamp to
        // frame 5.
        assertEquals(listOf(1, 1, 1), frames(-10))
        assertEquals(listOf(5, 5, 5), frames(300))
        animator.playhead.move(4)
        assertEquals(start + 3.hours, animator.time)
        // A move past the end clamps to the last frame, 5.
        animator.playhead.move(9)
        assertEquals(5, animator.playhead.frame)
        assertThrows(IllegalArgumentException::class.java) {
            // A storyboard with zero frames is rejected.
            animator.storyBoard = listOf(FrameSpan(0, TimeSpan(hours = 1)))
        }
        animator.storyBoard = listOf(FrameSpan(2, TimeSpan(hours = 1)))
        // Shrinking to two frames pulls the playhead from 5 to 2, at start plus one hour.
        assertEquals(2, animator.playhead.frame)
        assertEquals(start + 1.hours, animator.time)
    }
}
