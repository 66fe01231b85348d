package com.weather.pangea.data

/**
 * Data whose times come in [TimeSequence]s, of which at most one is current.
 */
interface Temporal {
    /**
     * The sequence whose times are shown, one of [sequences] or null.
     */
    val currentSequence: TimeSequence?

    /**
     * The validity given to times made for this data.
     */
    val validity: Validity

    /**
     * The available sequences.
     */
    val sequences: List<TimeSequence>
}
