package com.weather.pangea.core

/**
 * A closed range of comparable values; both ends are included.
 */
data class ComparableRange<T : Comparable<T>>(
    override val start: T,
    override val endInclusive: T
) : ClosedRange<T>
