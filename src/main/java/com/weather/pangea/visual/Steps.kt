package com.weather.pangea.visual

/**
 * A value that is calculated as a color, such as a [Palette].
 */
interface CalculatedColor

/**
 * A value that is calculated as a [Double], such as a [DoubleStepList].
 */
interface CalculatedDouble

/**
 * The [color] used at [value] in a [Palette].
 */
data class ColorStep(val value: Double, val color: Color)

/**
 * The [double] used at [value] in a [DoubleStepList].
 */
data class DoubleStep(val value: Double, val double: Double)

/**
 * How a value that falls between two steps is given its result.
 */
enum class StepListInterpolation {
    /** Blends the results of the two steps in proportion to the value's distance from each. */
    LINEAR,

    /** Takes the result of the step whose value is closest. */
    NEAREST
}
