package com.weather.pangea.visual

import kotlin.math.floor
import kotlin.math.pow

/**
 * A [CalculatedColor] that represents a palette of colors to be associated to a [Double]. Due to
 * the inexactness of Doubles in Java and Kotlin the values are also multiplied by 10 raised to the
 * precision.
 *
 * @param colors The colors of the palette, see [ColorStep].
 * @param minimumExtended Extend the minimum color to values below it.
 * @param maximumExtended Extend the maximum color to values above it.
 * @param interpolation Interpolate between colors or use the nearest color.
 * @param precision The number of decimal places the values are scaled by.
 */
class Palette(
    colors: List<ColorStep>,
    val minimumExtended: Boolean = true,
    val maximumExtended: Boolean = true,
    val interpolation: StepListInterpolation = StepListInterpolation.LINEAR,
    private val precision: Int = 0
) : CalculatedColor {
    /**
     * Precision 2 gives 100.0, so a value of 1.237 scales to floor(123.7) = 123. A negative
     * precision gives a fraction, such as -1 giving 0.1.
     */
    private val valueMultiplier = 10.0.pow(precision.toDouble())

    /** A list of [ColorStep]s which represent the color palette. These should be sorted and unique. */
    val colors: List<ColorStep>

    /**
     * This reads the sorted colors, so it relies on init having run. PUBLICATION lets racing
     * threads each compute it, but all see one stored result. Floor rounds toward negative
     * infinity, so -0.5 at precision 0 becomes -1.0.
     */
    private val preciseColors by lazy(LazyThreadSafetyMode.PUBLICATION) {
        this.colors.map { it.copy(value = floor(it.value * valueMultiplier)) }
    }

    /**
     * Both checks run before sorting. Values are compared unscaled, so 1.231 and 1.239 pass here
     * even though both floor to 123 at precision 2.
     */
    init {
        require(colors.isNotEmpty()) { "Must have at least one step" }
        require(colors.distinctBy { it.value }.size == colors.size) { "Color values should be unique. Current colors: $colors" }
        this.colors = colors.sortedBy { it.value }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Palette

        if (colors != other.colors) return false
        if (minimumExtended != other.minimumExtended) return false
        if (maximumExtended != other.maximumExtended) return false
        if (interpolation != other.interpolation) return false
        // Precision is part of equality and the hash, so palettes with the same colors but
        // different precision are not equal.
        if (precision != other.precision) return false

        return true
    }

    override fun hashCode(): Int {
        var result = colors.hashCode()
        result = 31 * result + minimumExtended.hashCode()
        result = 31 * result + maximumExtended.hashCode()
        result = 31 * result + interpolation.hashCode()
        result = 31 * result + precision
        return result
    }

    override fun toString(): String {
        return "Palette(colors=$colors, minimumColorExtended=$minimumExtended, maximumColorExtended=$maximumExtended, interpolation=$interpolation), precision=$precision"
    }
}
