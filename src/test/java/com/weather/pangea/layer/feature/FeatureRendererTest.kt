/*
 * Tests FeatureRenderer against a ShapeAdapter that only records what it is given. A region from
 * -20 to 20 degrees limits styling to the feature inside it. Sending the same features twice must
 * render once. Changing a rendered marker's properties must reach updateOverlay at once, while
 * processUpdates waits for the main looper and runs once for several changes.
 */
package com.weather.pangea.layer.feature

import android.os.Looper
import com.weather.pangea.data.PointFeature
import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.layer.overlay.ShapeAdapter
import com.weather.pangea.map.MapRegion
import com.weather.pangea.overlay.CircleMarker
import com.weather.pangea.overlay.Overlay
import com.weather.pangea.visual.Color
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FeatureRendererTest {
    /**
     * Records each rendered set and each updated overlay, and counts calls to processUpdates.
     */
    private class RecordingAdapter : ShapeAdapter {
        val renders = mutableListOf<Set<Overlay>>()
        val updates = mutableListOf<Overlay>()
        var processed = 0

        override fun renderOverlays(overlays: Set<Overlay>) {
            renders += overlays
        }

        override fun removeOverlay(overlay: Overlay) {}

        override fun updateOverlay(overlay: Overlay) {
            updates += overlay
        }

        override fun processUpdates() {
            processed++
        }

        override fun processZoomChange() {}
    }

    @Test
    fun handsTheStyledOverlaysInViewOnceAndSharesOneUpdateForABurst() {
        val adapter = RecordingAdapter()
        val styler = FeatureStyler { listOf(CircleMarker(it.geometry as GeoPoint, 4.0, Color(0))) }
        // The last argument supplies the adapter. The scope runs on the main dispatcher, which
        // under Robolectric runs only when the main looper is idled.
        val renderer = FeatureRenderer(styler, ClusterStyler { emptyList() }, CoroutineScope(Dispatchers.Main), "quakes") { adapter }
        // The region spans -20 to 20 in both directions, so the point at longitude 120 is outside
        // it.
        renderer.changeRegion(MapRegion(3.0, GeoBounds(-20.0, -20.0, 20.0, 20.0)))
        val inView = PointFeature(GeoPoint(5.0, 5.0), emptyMap())
        val features = listOf(inView, PointFeature(GeoPoint(120.0, 5.0), emptyMap()))

        renderer.updateOverlays(features, emptySet())
        renderer.updateOverlays(features, emptySet())

        // single() checks both that the repeated update did not render again and that the set
        // holds exactly one marker.
        val marker = adapter.renders.single().single() as CircleMarker
        // The marker keeps a reference to the feature it was styled from.
        assertSame(inView, marker.feature)

        marker.radius = 6.0
        marker.radius = 8.0
        assertEquals(listOf<Overlay>(marker, marker), adapter.updates)
        // Neither change has been processed yet, because processing is posted to the main looper.
        assertEquals(0, adapter.processed)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, adapter.processed)
    }
}
