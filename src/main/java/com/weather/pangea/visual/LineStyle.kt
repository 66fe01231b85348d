package com.weather.pangea.visual

/**
 * The style to apply to a line shape.
 *
 * @param strokeColor The color of the line.
 * @param strokeWidth The width of the line.
 * @param dashOffset The distance after which the line should start the dashArray pattern.
 * @param dashArray The durations to switch between visible and invisible lines.
 * For example, `[2, 4]` will draw a dash with a length of 2 followed by a gap of 4.
 * Values must not be negative.
 */
data class LineStyle @JvmOverloads constructor(
  val strokeColor: Color,
  val strokeWidth: Int,
  val dashOffset: Int = 0,
  val dashArray: List<Number>? = null

) {

  init {
    // Zero is allowed for width and offset; only negative values throw.
    strokeWidth.requireMinimum(0, "strokeWidth")
    dashOffset.requireMinimum(0, "dashOffset")
    requireNotNull(strokeColor, "strokeColor")
    requireValidDashArray(dashArray)
  }
}

private fun requireValidDashArray(dashArray: List<Number>?) {
  // The negated >= test also rejects NaN, since NaN compares false with everything. A null
  // dashArray always passes.
  if (dashArray?.any { !(it.toDouble() >= 0.0) } == true) {
    throw IllegalArgumentException(
      "dashArray, [${dashArray.joinToString()}], cannot contain negative numbers"
    )
  }
}
