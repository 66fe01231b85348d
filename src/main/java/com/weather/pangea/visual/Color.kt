package com.weather.pangea.visual

import androidx.annotation.ColorInt

/**
 * A color held as one packed ARGB [Int], as Android's `@ColorInt` values are.
 */
data class Color(@ColorInt val argb: Int)
