package com.weather.pangea.data

import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event

/**
 * A sliding [Temporal] is one with multiple [TimeSequence]s,
 * where at most one of the [TimeSequence]s is current at any given time.
 *
 * A [SimpleSlidingTemporal] is composed of multiple [TimeSequence]s, not a flattened
 * list of times. The times of each [TimeSequence] are passed through [filter], and the
 * earliest and latest validity are applied to the last and first time of each sequence.
 */
class SimpleSlidingTemporal(
    slideSequence: Boolean,
    validity: Validity,
    private val earliestValidity: Validity?,
    private val latestValidity: Validity?
) : Temporal {

    /**
     * Backing field lets updateSequences swap the current sequence without the setter's membership
     * check, which would reject a sequence from the new list.
     */
    private var _currentSequence: TimeSequence? = null

    override var currentSequence: TimeSequence?
        get() = _currentSequence
        set(value) {
            // The current sequence must be one of the filtered sequences or null; anything else
            // fails with IllegalArgumentException.
            require(value in sequences || value == null) { "$value is not in sequences, $sequences" }
            if (_currentSequence != value) {
                _currentSequence = value
            }
        }
    override var validity: Validity = validity

    private val slideSequenceSource = createEventSource<Boolean>()
    /**
     * Changes are published through slideSequenceSource until complete() is called.
     */
    var slideSequence: Boolean by event(slideSequenceSource, slideSequence)
        private set

    /**
     * The sequences after [filter] and the validities have been applied.
     * [currentSequence] is either one of these or null.
     */
    override var sequences: List<TimeSequence> = emptyList()
        private set
    /**
     * Unfiltered sequences, kept so a new filter or validity can be reapplied from the originals.
     */
    private var fullSequences: List<TimeSequence> = emptyList()

    /**
     * the sequence times with this filter applied
     * filter is a list transformation, that may insert or remove elements
     */
    var filter = defaultFilter

    /**
     * Update the time using the new filter.
     * The current sequence is replaced by the filtered sequence at the same index.
     *
     * @return true if consumers should update the view, by, for example, rerendering.
     */
    fun updateFilter(newFilter: (List<DataTime>) -> List<DataTime>): Boolean {
        // The filter is stored even when nothing changes, so later calls to updateSequences use
        // it.
        filter = newFilter

        val oldTimes = sequences
        val newTimes = filterDataTimes(fullSequences, newFilter, earliestValidity, latestValidity)
        if (oldTimes == newTimes) {
            return false
        }
        sequences = newTimes
        if (currentSequence != null) {
            val oldSelectedIndex = oldTimes.indexOf(currentSequence)
            // Keeps the same position in the new list, so sequence 2 stays selected as sequence 2
            // after refiltering.
            currentSequence = sequences[oldSelectedIndex]
        }

        return true
    }

    /**
     * Replaces the full list of sequences and filters them again.
     *
     * If there were no sequences before, the first new sequence becomes current.
     * Otherwise the current sequence keeps its index (taken from the old sequences when
     * [slideSequence] is set, from the new ones otherwise), falling back to the first sequence.
     *
     * @return true if we should rerender, false if there was no change in times
     */
    fun updateSequences(
        newSequences: List<TimeSequence>
    ): Boolean {
        // Identical input means the filtered result would also be identical, so filtering is
        // skipped.
        if (newSequences == fullSequences) {
            return false
        }
        fullSequences = newSequences

        val newFilteredSequences = filterDataTimes(newSequences, filter, earliestValidity, latestValidity)
        // fullSequences is already updated, so a later filter change sees the new input even when
        // this returns false.
        if (newFilteredSequences == sequences) {
            return false
        }
        val newSequence = when {
            // On the first non-empty update the latest-listed sequence becomes current.
            sequences.isEmpty() -> newFilteredSequences.firstOrNull()
            // An explicit null selection is kept rather than replaced.
            currentSequence == null -> null
            else -> {
                // When sliding, the old index is reused, so the selection moves to whatever
                // sequence now occupies that slot.
                val index = if (slideSequence) sequences.indexOf(_currentSequence) else newFilteredSequences.indexOf(_currentSequence)
                // An index of -1 or past the end falls back to the first sequence, or null if the
                // list is empty.
                if (index in newFilteredSequences.indices) newFilteredSequences[index] else newFilteredSequences.firstOrNull()
            }
        }

        // Written before sequences is assigned, so the setter's membership check is bypassed.
        _currentSequence = newSequence
        sequences = newFilteredSequences
        return true
    }

    fun complete() {
        slideSequenceSource.complete()
    }

}
