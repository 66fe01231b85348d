/*
 * Tests DoubleTransition, starting from 0.0, on Robolectric's main looper. Each emitted value goes
 * into values, and each transition made goes into made so that disposeAll can dispose of it. One
 * test lets a transition run on the looper with 16 ms ticks. The other drives update by hand with
 * chosen times to check where plain, reversed and looping transitions end and how they resume.
 */
package com.weather.pangea.transition

import android.os.Looper
import com.weather.pangea.time.TimeSpan
import com.weather.pangea.time.currentTime
import java.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.milliseconds
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TransitionTest {
    private val made = mutableListOf<Transition<Double>>()
    private val values = mutableListOf<Double>()
    /**
     * Two key frames of 100 ms each: 0 to 10, then 10 to 30.
     */
    private val frames = listOf(KeyFrame(TimeSpan(milliseconds = 100), 10.0), KeyFrame(TimeSpan(milliseconds = 100), 30.0))

    private fun transition(keyFrames: List<KeyFrame<Double>> = frames, reversed: Boolean = false) =
        DoubleTransition(0.0, keyFrames, reversed, null) { values += it }.also { made += it }

    private fun tick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))

    /** Stopped transitions leave the shared group on the next tick, which also ends its looper. */
    @After
    fun disposeAll() {
        made.forEach { it.dispose() }
        tick()
    }

    @Test
    fun doubleTransitionTurnsFromZeroTo360OnTheLooper() {
        val transition = transition(listOf(KeyFrame(TimeSpan(milliseconds = 500), 360.0)))
        transition.start()
        // The loop ends when the transition stops playing or after ten seconds of wall time,
        // whichever comes first.
        val deadline = System.nanoTime() + 10_000_000_000
        while (transition.isPlaying && System.nanoTime() < deadline) {
            Thread.sleep(10)
            tick()
        }
        assertFalse(transition.isPlaying)
        assertTrue(values.any { it > 0.0 && it < 360.0 })
        // Values must never decrease on the way to 360, and the last value must be exactly 360.
        assertEquals(values.sorted(), values)
        assertEquals(360.0, values.last(), 0.0)
    }

    @Test
    fun transitionsLoopReverseOrStopAtTheirEnd() {
        val once = transition()
        val reversed = transition(reversed = true)
        val looping = transition().apply { setLoopingEnabled(true) }
        val all = listOf(once, reversed, looping)
        // An update an hour on is past the end of every pass. The plain transition ends at 30, the
        // reversed one runs back to 0, and the looping one reports 30 but keeps playing.
        all.forEach { it.start(); it.update(currentTime + 1.hours) }
        assertEquals(listOf(30.0, 0.0, 30.0), values)
        assertEquals(listOf(false, false, true), all.map { it.isPlaying })
        // The loop starts its next pass, and a resumed transition that had ended starts over.
        looping.update(currentTime)
        once.resume()
        once.update(currentTime)
        // Values below 10 mean both transitions are back in their first key frame.
        assertTrue(values.takeLast(2).all { it < 10.0 })
        // A reversed transition resumes where it stopped, here halfway through its first key frame.
        reversed.resume()
        reversed.update(currentTime + 150.milliseconds)
        reversed.stop()
        reversed.resume()
        reversed.update(currentTime)
        // Values between 1 and 9 show that stop and resume kept the position inside the first key
        // frame instead of restarting.
        assertTrue(values.takeLast(2).all { it in 1.0..9.0 })
    }
}
