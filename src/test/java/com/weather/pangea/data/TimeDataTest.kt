/*
 * Tests lookups in a TimeSequence of DataTimeInstant and DataTimeRange entries, the rules a
 * sequence must follow, and how SimpleSlidingTemporal applies validities, filters and a chosen
 * current sequence. Entries are built by at, which places an instant some minutes after base with
 * the fiveAfter validity by default. SimpleSlidingTemporal gives the latest time its own validity
 * and the earliest time another, leaving the ones between on the default. updateSequences and
 * updateFilter report whether the current sequence changed.
 */
package com.weather.pangea.data

import com.weather.pangea.core.ComparableRange
import com.weather.pangea.time.TimeSpan
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlinx.datetime.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TimeDataTest {
    private val base = Instant.parse("2024-06-01T12:00:00Z")
    /**
     * Valid from the instant up to five minutes after it, and not at all before it.
     */
    private val fiveAfter = Validity(forward = TimeSpan(minutes = 5), backward = TimeSpan.ZERO)

    private fun at(minutes: Int, validity: Validity = fiveAfter, runtime: Instant? = null) =
        DataTimeInstant(base + minutes.minutes, validity, runtime)

    @Test
    fun findsValidAndClosestTimes() {
        // The range covers minutes 20 to 30, with no extra validity either side.
        val range = DataTimeRange(ComparableRange(base + 20.minutes, base + 30.minutes), Validity(TimeSpan.ZERO, TimeSpan.ZERO))
        // Entries are listed latest first, the order a sequence requires.
        val sequence = TimeSequence(null, listOf(range, at(10), at(5), at(0)))

        // Valid from its instant to five minutes after it, edges included.
        assertEquals(listOf(at(5), at(0)), sequence.findAllValid(base + 5.minutes))
        // At minute 7 only at(5) is valid, since it covers minutes 5 to 10 and at(0) ends at 5.
        assertEquals(at(5), sequence.findClosest(base + 7.minutes))
        assertEquals(range, sequence.findClosest(base + 25.minutes))
        // Minute 40 is past the range end at 30, and nothing extends beyond it.
        assertNull(sequence.findClosest(base + 40.minutes))
        assertNull(sequence.findClosest(base - 1.minutes))
    }

    @Test
    fun closestTieFavoursTheEarlierTime() {
        val both = Validity(TimeSpan(minutes = 5), TimeSpan(minutes = 5))
        val sequence = TimeSequence(null, listOf(at(10, both), at(0, both)))

        // With five minutes each way, at(0) covers -5 to 5 and at(10) covers 5 to 15, so minute 5
        // is in both and the earlier one wins. At minute 6 only at(10) applies.
        assertEquals(at(0, both), sequence.findClosest(base + 5.minutes))
        assertEquals(at(10, both), sequence.findClosest(base + 6.minutes))
    }

    @Test
    fun sequenceMustBeLatestFirstWithOneRuntime() {
        // Equal times are allowed, since they do not break the latest-first order.
        TimeSequence(null, listOf(at(5), at(5), at(0)))
        assertThrows { TimeSequence(null, listOf(at(0), at(5))) }
        // Rejected because one entry carries the runtime and the other carries none.
        assertThrows { TimeSequence(base, listOf(at(5, runtime = base), at(0))) }
    }

    @Test
    fun updatesSequencesAndFilterApplyingValidities() {
        val earliest = Validity(TimeSpan(minutes = 1), TimeSpan(minutes = 30))
        val latest = Validity(TimeSpan(minutes = 20), TimeSpan.ZERO)
        // Arguments in order: no sliding, the default validity, the validity for the earliest
        // time, and the validity for the latest time.
        val temporal = SimpleSlidingTemporal(false, fiveAfter, earliest, latest)
        val sequence = TimeSequence(null, listOf(at(10), at(5), at(0)))

        // The first update changes the current sequence, so it returns true. The expected
        // validities are listed latest time first.
        assertTrue(temporal.updateSequences(listOf(sequence)))
        assertEquals(listOf(latest, fiveAfter, earliest), temporal.currentSequence!!.times.map { it.validity })
        // at(10) now has latest's 20 minutes forward, so it covers minutes 10 to 30 and minute 25
        // is valid.
        assertTrue(temporal.findsValid(base + 25.minutes))
        assertFalse(temporal.updateSequences(listOf(sequence)))

        // A lone time is first and last, so it gets the wider value of each direction.
        assertTrue(temporal.updateFilter { it.takeLast(1) })
        // The lone at(0) takes 20 minutes forward from latest and 30 minutes backward from
        // earliest.
        assertEquals(at(0, Validity(TimeSpan(minutes = 20), TimeSpan(minutes = 30))), temporal.currentSequence!!.times.single())
        assertFalse(temporal.updateFilter { it.takeLast(1) })
        // defaultFilter brings back all three times.
        assertTrue(temporal.updateFilter(defaultFilter))
        assertEquals(3, temporal.currentSequence!!.times.size)
    }

    @Test
    fun keepsOrSlidesTheCurrentSequence() {
        // Builds a sequence whose runtime is the given number of hours after base, holding one
        // time that carries the same runtime.
        fun run(hour: Int) = (base + hour.hours).let { TimeSequence(it, listOf(at(0, runtime = it))) }

        // The first value of each pair is the slide flag, and the second is the current sequence
        // expected after the later update.
        listOf(false to run(1), true to run(2)).forEach { (slide, expected) ->
            val temporal = SimpleSlidingTemporal(slide, fiveAfter, null, null)
            // Without an explicit choice, the first sequence in the list, run(2), becomes current.
            temporal.updateSequences(listOf(run(2), run(1)))
            assertEquals(run(2), temporal.currentSequence)
            // Picks run(1), which sits at index 1 of the list.
            temporal.currentSequence = run(1)

            temporal.updateSequences(listOf(run(3), run(2), run(1)))
            // Kept: still run 1. Sliding: the old index 1 now holds run 2.
            assertEquals(expected, temporal.currentSequence)
        }

        val temporal = SimpleSlidingTemporal(false, fiveAfter, null, null)
        temporal.updateSequences(listOf(run(1)))
        // run(2) is not among the known sequences, so setting it is rejected.
        assertThrows { temporal.currentSequence = run(2) }
        temporal.currentSequence = null
        temporal.updateSequences(listOf(run(2), run(1)))
        // A cleared selection stays cleared after an update; it does not fall back to the first
        // sequence.
        assertNull(temporal.currentSequence)
    }

    private fun SimpleSlidingTemporal.findsValid(time: Instant) = currentSequence!!.findClosest(time) != null

    /**
     * Only an IllegalArgumentException passes. Any other exception, or none, fails the test.
     */
    private fun assertThrows(block: () -> Unit) {
        val error = runCatching(block).exceptionOrNull()
        assertTrue("$error", error is IllegalArgumentException)
    }
}
