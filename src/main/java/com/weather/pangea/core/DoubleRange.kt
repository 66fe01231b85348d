package com.weather.pangea.core

/**
 * A closed range of doubles; both ends are included.
 */
class DoubleRange(override val start: Double, override val endInclusive: Double) : ClosedRange<Double> {
    /**
     * Equal only to another DoubleRange with the same ends, not to the stdlib's 0.0..1.0.
     */
    override fun equals(other: Any?): Boolean =
        other is DoubleRange && start == other.start && endInclusive == other.endInclusive

    override fun hashCode(): Int = 31 * start.hashCode() + endInclusive.hashCode()

    override fun toString(): String = "$start..$endInclusive"
}

/**
 * Edge-inclusive: ranges that only touch still intersect.
 */
infix fun DoubleRange.intersects(other: DoubleRange): Boolean =
    start <= other.endInclusive && other.start <= endInclusive
