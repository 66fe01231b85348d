package com.weather.pangea.visual

/**
 * A sorted list of [Double] steps used as a [CalculatedDouble].
 *
 * @param steps The list of [DoubleStep]s.
 * @param minimumExtended Extend the minimum step to values below it.
 * @param maximumExtended Extend the maximum step to values above it.
 * @param interpolation Interpolate between steps or use the nearest step.
 */
class DoubleStepList(
    steps: List<DoubleStep>,
    val minimumExtended: Boolean = true,
    val maximumExtended: Boolean = true,
    val interpolation: StepListInterpolation = StepListInterpolation.LINEAR
) : CalculatedDouble {
    /**
     * A list of [DoubleStep]s which represents the [Double] values. The values will be sorted to
     * ensure they are in order.
     */
    val steps: List<DoubleStep>

    /**
     * Both checks run on the caller's list before sorting. Uniqueness is judged by value only, so
     * two steps with the same value but different other fields still fail.
     */
    init {
        require(steps.isNotEmpty()) { "Must have at least one step" }
        require(steps.distinctBy { it.value }.size == steps.size) { "Step values should be unique. Current steps: $steps" }
        // Because steps are stored sorted, equals and hashCode see sorted order, so lists given in
        // different orders but holding the same steps are equal.
        this.steps = steps.sortedBy { it.value }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DoubleStepList

        if (steps != other.steps) return false
        if (minimumExtended != other.minimumExtended) return false
        if (maximumExtended != other.maximumExtended) return false
        if (interpolation != other.interpolation) return false
        return true
    }

    /**
     * Uses the same four fields as equals, so equal instances always hash alike.
     */
    override fun hashCode(): Int {
        var result = steps.hashCode()
        result = 31 * result + minimumExtended.hashCode()
        result = 31 * result + maximumExtended.hashCode()
        result = 31 * result + interpolation.hashCode()
        return result
    }

    override fun toString(): String {
        return "DoubleStepList(steps=$steps, minimumColorExtended=$minimumExtended, maximumColorExtended=$maximumExtended, interpolation=$interpolation)"
    }
}
