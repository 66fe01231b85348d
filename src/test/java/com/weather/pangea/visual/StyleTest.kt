/*
 * Tests the style value types. Palette and DoubleStepList sort their steps by value, compare by
 * content and reject empty or duplicate values. LineStyle rejects negative widths and negative or
 * NaN dash entries.
 */
package com.weather.pangea.visual

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class StyleTest {
    /**
     * ARGB colors with full alpha.
     */
    private val red = Color(0xFFFF0000.toInt())
    private val blue = Color(0xFF0000FF.toInt())

    private fun rejects(block: () -> Unit) {
        assertThrows(IllegalArgumentException::class.java) { block() }
    }

    @Test
    fun stylesKeepSortedStepsAndCompareByContent() {
        // Steps given out of order are stored ascending by value, with -5 before 10.
        val palette = Palette(listOf(ColorStep(10.0, red), ColorStep(-5.0, blue)), precision = 1)
        assertEquals(listOf(ColorStep(-5.0, blue), ColorStep(10.0, red)), palette.colors)
        // Equality ignores the input order because the steps are sorted first.
        assertEquals(Palette(palette.colors.reversed(), precision = 1), palette)
        // The same colors without precision 1 are unequal, so precision is part of equality.
        assertNotEquals(Palette(palette.colors), palette)
        val steps = DoubleStepList(listOf(DoubleStep(2.0, 20.0), DoubleStep(1.0, 10.0)))
        // DoubleStepList sorts its steps the same way.
        assertEquals(listOf(1.0, 2.0), steps.steps.map { it.value })
        assertEquals(DoubleStepList(steps.steps), steps)
        // The dash array keeps the numbers as given, whole and fractional alike.
        assertEquals(listOf(2, 0.5), LineStyle(red, 0, 0, listOf(2, 0.5)).dashArray)
    }

    @Test
    fun paletteAndStepListValidation() {
        rejects { Palette(emptyList()) }
        // Two steps with the same value 1.0 are rejected, even though their colors differ.
        rejects { Palette(listOf(ColorStep(1.0, red), ColorStep(1.0, blue))) }
        rejects { DoubleStepList(emptyList()) }
        rejects { DoubleStepList(listOf(DoubleStep(1.0, 1.0), DoubleStep(1.0, 2.0))) }
    }

    @Test
    fun lineStyleRejectsNegativeValues() {
        rejects { LineStyle(red, -1) }
        rejects { LineStyle(red, 1, -1) }
        // A single negative dash entry is enough to reject the style.
        rejects { LineStyle(red, 1, 0, listOf(2, -0.5)) }
        // NaN is rejected as well.
        rejects { LineStyle(red, 1, 0, listOf(Double.NaN)) }
    }
}
