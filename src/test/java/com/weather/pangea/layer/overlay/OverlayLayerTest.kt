/*
 * Checks that an OverlayLayer backed by a StaticOverlaySource puts one style layer on the map when
 * it is added to the viewport, and holds exactly the source's overlays. Later add and change calls
 * on the source are reflected at once. After the layer is removed, the style has no layers and
 * later source changes do not reach it.
 */
package com.weather.pangea.layer.overlay

import com.mapbox.maps.MapboxMap
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.mapbox.MapboxViewport
import com.weather.pangea.overlay.ImageMarker
import com.weather.pangea.overlay.OverlayOptions
import com.weather.pangea.source.overlay.StaticOverlaySource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OverlayLayerTest {
    @Test
    fun staticOverlaysAndTheirChangesReachTheMapWhileTheLayerIsOnIt() {
        val map = MapboxMap()
        val viewport = MapboxViewport(RuntimeEnvironment.getApplication(), map)
        // Two markers at longitudes 0 and 1, with default options.
        val (a, b) = List(2) { ImageMarker(GeoPoint(it.toDouble(), 0.0), OverlayOptions()) }
        val source = StaticOverlaySource(overlays = listOf(a))
        val layer = OverlayLayer(source)

        viewport.layers.add(layer.id, layer)
        assertEquals(listOf(layer.id), map.style.styleLayers.map { it.id })
        assertEquals(setOf(a), map.style.getLayerOverlays(layer.id))

        source.add(b)
        assertEquals(setOf(a, b), map.style.getLayerOverlays(layer.id))
        // change replaces the whole set, so a is removed.
        source.change(setOf(b))
        assertEquals(setOf(b), map.style.getLayerOverlays(layer.id))

        viewport.layers.remove(layer.id)
        // This addition comes after removal and must not reach the map.
        source.add(a)
        assertTrue(map.style.styleLayers.isEmpty())
        assertTrue(map.style.getLayerOverlays(layer.id).isEmpty())
    }
}
