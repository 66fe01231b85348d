/*
 * Runs a feature layer end to end under Robolectric. A GeoJSON file with two points is served by a
 * LocalDataService over a temporary folder. A SunFeatureSource reads it through the global
 * sunBaseUrl, and a FeatureLayer draws it on a MapboxViewport. The styler turns each point into a
 * TextMarker labelled with its id, so the set of labels in the map style shows which features are
 * drawn. The test expects only the feature under the camera to appear, and the drawn set to change
 * when the camera moves.
 */
package com.weather.pangea.layer.feature

import android.os.Looper
import com.mapbox.maps.MapboxMap
import com.weather.dataservice.LocalDataService
import com.weather.pangea.data.Validity
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.mapbox.MapboxViewport
import com.weather.pangea.network.HttpClient
import com.weather.pangea.overlay.TextMarker
import com.weather.pangea.source.feature.SunFeatureSource
import com.weather.pangea.source.feature.SunFeatureSourceOptions
import com.weather.pangea.source.sunBaseUrl
import com.weather.pangea.visual.Color
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FeatureLayerTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun drawsTheStyledFeaturesInViewAndFollowsTheCamera() {
        // The file is written before the service starts, with its parent folders created first.
        File(folder.root, "quakes/1700000000000/features.geojson").apply {
            parentFile!!.mkdirs()
            writeText("""{"type":"FeatureCollection","features":[${point("texas", -97.0, 31.0)},${point("japan", 139.0, 35.0)}]}""")
        }
        val service = LocalDataService.start(folder.root)
        // The base URL is a global and must be set before the source is created and fetches.
        sunBaseUrl = service.baseUrl
        // An infinite validity keeps the single data time valid whatever time the animator is at.
        val source = SunFeatureSource("quakes", "key", HttpClient(), SunFeatureSourceOptions().withValidity(Validity.INFINITE))
        val options = FeatureLayerOptions().withIsAnimate(false)
            .withFeatureStyler { listOf(TextMarker(it.geometry as GeoPoint, it.id, Color(0))) }
        val layer = FeatureLayer(source, options)
        val map = MapboxMap()
        val viewport = MapboxViewport(RuntimeEnvironment.getApplication(), map)
        // Reads the labels of the overlays that the style holds for this layer.
        fun texts() = map.style.getLayerOverlays(layer.id).map { (it as TextMarker).text }.toSet()
        try {
            // The camera is placed before the layer is added, so the first load already covers
            // Texas.
            viewport.moveCamera(GeoPoint(-97.0, 31.0), 4.0)
            viewport.layers.add(layer.id, layer)
            // Loading happens asynchronously, so the test polls until the labels match.
            waitFor { texts() == setOf("texas") }

            viewport.moveCamera(GeoPoint(139.0, 35.0), 4.0)
            waitFor { texts() == setOf("japan") }
        } finally {
            viewport.dispose()
            source.dispose()
            service.stop()
        }
    }

    private fun point(id: String, longitude: Double, latitude: Double) =
        """{"type":"Feature","id":"$id","geometry":{"type":"Point","coordinates":[$longitude,$latitude]},"properties":{}}"""

    /** Runs the main looper until [condition] holds. */
    private fun waitFor(condition: () -> Boolean) {
        // Gives up after ten seconds; check throws IllegalStateException with "Timed out".
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            // Idling runs the tasks queued on the main looper, and the short sleep gives
            // background work time to post more.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }
}
