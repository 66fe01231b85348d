/*
 * Tests that StaticOverlaySource fires events only for real differences. add of an overlay already
 * present fires nothing, and change fires removed and added for the difference between the old and
 * new sets, then changed.
 */
package com.weather.pangea.source.overlay

import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.overlay.ImageMarker
import com.weather.pangea.overlay.Overlay
import com.weather.pangea.overlay.OverlayOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StaticOverlaySourceTest {
    @Test
    fun addAndChangeFireAddedRemovedAndChanged() {
        // The three markers sit at different longitudes, 0, 1 and 2.
        val (a, b, c) = List(3) { ImageMarker(GeoPoint(it.toDouble(), 0.0), OverlayOptions()) }
        // Maps each marker to a letter so the event log reads as text.
        val names = mapOf<Overlay, String>(a to "a", b to "b", c to "c")
        val source = StaticOverlaySource(overlays = listOf(a))
        val events = mutableListOf<String>()
        source.added.subscribe { added -> events += "added ${added.map(names::getValue)}" }
        source.removed.subscribe { removed -> events += "removed ${removed.map(names::getValue)}" }
        source.changed.subscribe { events += "changed" }

        source.add(b)
        // b is already present, so this second add fires nothing.
        source.add(b)
        // Replacing {a, b} with {b, c} fires removed for a, then added for c, then changed; b is
        // kept without an event.
        source.change(setOf(b, c))
        // The same set again fires no events.
        source.change(setOf(b, c))

        assertTrue(source.isReady)
        assertEquals(listOf("added [b]", "changed", "removed [a]", "added [c]", "changed"), events)
        assertEquals(setOf(b, c), source.overlays)
    }
}
