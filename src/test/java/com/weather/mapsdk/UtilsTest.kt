/*
 * A single Robolectric test of the SDK's helpers: listing style layer ids between two ids,
 * replacing layers in a Stack, turning drawables and resources into bitmaps, and converting
 * ranges, nullable maps and temperatures. Each check builds its own input, so the checks do not
 * depend on one another.
 */
package com.weather.mapsdk

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import com.mapbox.maps.Style
import com.weather.mapsdk.utils.celsiusFromFahrenheit
import com.weather.mapsdk.utils.filterValuesNotNull
import com.weather.mapsdk.utils.getLayerIdsBetween
import com.weather.mapsdk.utils.loadBitmapFrom
import com.weather.mapsdk.utils.replace
import com.weather.mapsdk.utils.toBitmap
import com.weather.mapsdk.utils.toPangea
import com.weather.mapsdk.utils.transformVectorToBitmap
import com.weather.pangea.core.Stack
import com.weather.pangea.layer.overlay.OverlayLayer
import com.weather.pangea.source.overlay.StaticOverlaySource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    @Test
    fun utilities() {
        val style = Style()
        // The index sets each layer's position, so a to d sit at positions 0 to 3 with type
        // "shape".
        listOf("a", "b", "c", "d").forEachIndexed { index, id -> style.addStyleLayer(id, "shape", index) }
        // Both end ids are left out; ends given in the wrong order, or an id not in the style,
        // give an empty list.
        assertEquals(listOf("b", "c"), style.getLayerIdsBetween("a", "d"))
        assertEquals(emptyList<String>(), style.getLayerIdsBetween("d", "a"))
        assertEquals(emptyList<String>(), style.getLayerIdsBetween("x", "d"))

        // A layer whose id is in the stack keeps its place; a new id goes on top.
        val stack = Stack()
        listOf("a", "b", "c").forEach { stack.add(it, OverlayLayer(StaticOverlaySource(), it)) }
        val newB = OverlayLayer(StaticOverlaySource(), "b")
        // b is already in the stack, so the new layer takes its slot at index 1; d is new and goes
        // last.
        stack.replace(newB)
        stack.replace(OverlayLayer(StaticOverlaySource(), "d"))
        assertEquals(listOf("a", "b", "c", "d"), stack.order)
        assertSame(newB, stack["b"])

        // The bounds set the bitmap's size, 3 by 2, and the drawing fills it with opaque green,
        // checked at pixel (1, 1).
        val drawable = ColorDrawable(0xFF00FF00.toInt()).apply { setBounds(0, 0, 3, 2) }
        assertEquals(listOf(3, 2), drawable.toBitmap().let { listOf(it.width, it.height) })
        assertEquals(0xFF00FF00.toInt(), drawable.toBitmap().getPixel(1, 1))
        val bitmap = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888)
        // A BitmapDrawable hands back its own bitmap, not a copy, which assertSame checks.
        assertSame(bitmap, BitmapDrawable(null, bitmap).toBitmap())
        val context = RuntimeEnvironment.getApplication()
        // Both resource loaders return nullable bitmaps; each width is checked against the
        // resource drawn at the test's display density.
        assertEquals(64, context.transformVectorToBitmap(R.drawable.local_radar_sweep_arm_white)!!.width)
        assertEquals(12, context.loadBitmapFrom(R.drawable.lightning_strike)!!.width)

        // Each bound drops its fraction: 1.9 becomes 1, not 2, and 4.7 becomes 4.
        assertEquals(1..4, (1.9..4.7).toPangea())
        // Entries whose value is null are dropped and the rest stay as they are.
        assertEquals(mapOf("a" to 1), mapOf("a" to 1, "b" to null).filterValuesNotNull())
        // (212 - 32) × 5 / 9 = 100, and -40 is the point where both scales meet; the 1e-9
        // tolerance absorbs floating-point error.
        assertEquals(100.0, celsiusFromFahrenheit(212.0), 1e-9)
        assertEquals(-40.0, celsiusFromFahrenheit(-40.0), 1e-9)
    }
}
