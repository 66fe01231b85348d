/*
 * Robolectric tests that write GeoJSON products into a temporary folder, serve them through a
 * local data service, add alert and feature layers to a map view, and check the overlays the SDK's
 * stylers draw for them. Each test first writes its products with product() and feature(), then
 * adds layers, because loading runs in the background once a layer is on the map. The tests poll
 * the main looper through waitFor until the expected overlays appear, then check overlay classes,
 * colours, text and the feature ids shown. startSdk and stop bracket every test so each one gets a
 * fresh service, folder and view.
 */
package com.weather.mapsdk

import android.os.Looper
import com.weather.dataservice.LocalDataService
import com.weather.mapsdk.enums.TWCMapSDKAlertLayerType
import com.weather.mapsdk.enums.TWCMapSDKFeatureLayerType
import com.weather.mapsdk.layers.TWCMapSDKAlertLayer
import com.weather.mapsdk.layers.TWCMapSDKFeatureLayer
import com.weather.mapsdk.layers.TWCMapSDKLayer
import com.weather.mapsdk.props.MapOptions
import com.weather.mapsdk.utils.xml.TWCMapSDKAlertStyleXMLParser
import com.weather.pangea.overlay.CircleMarker
import com.weather.pangea.overlay.ImageMarker
import com.weather.pangea.overlay.Overlay
import com.weather.pangea.overlay.Polygon
import com.weather.pangea.overlay.Polyline
import com.weather.pangea.overlay.TextMarker
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StylersTest {
    /**
     * The rule goes on the getter because JUnit reads rules from public fields or methods; it
     * makes an empty folder before each test and deletes it after, so products never carry over
     * between tests.
     */
    @get:Rule
    val folder = TemporaryFolder()

    private val context = RuntimeEnvironment.getApplication()
    private lateinit var service: LocalDataService
    private lateinit var mapView: TWCMapView

    @Before
    fun startSdk() {
        // The service serves whatever sits under the folder root, so files written later by
        // product() are still found; it has to start here because its base URL is passed to the
        // SDK on the next line.
        service = LocalDataService.start(folder.root)
        // The SDK is started before the view is built, with its data requests pointed at the local
        // service's base URL.
        TWCMapSDK.start(context, MapOptions(sunApiKey = "key", sunProductSet = "set", sunBaseUrl = service.baseUrl))
        mapView = TWCMapView(context)
    }

    @After
    fun stop() {
        mapView.viewport.dispose()
        service.stop()
    }

    @Test
    fun alertPolygonIsFilledWithItsStyle() {
        // Alert styles are matched on the phenomena and significance properties, so the feature
        // carries both.
        product(ALERTS, feature("to", "Polygon", square(-98.0, 35.0), """{"phenomena":"TO","significance":"W"}"""))
        val layer = TWCMapSDKAlertLayer(context).apply { addAlertType(TWCMapSDKAlertLayerType.Tornado) }
        mapView.addLayer(layer)
        // Layers fill in asynchronously, so the test waits for the first overlay before reading
        // it.
        waitFor { overlays(layer).isNotEmpty() }
        // The expected style comes from the same raw XML resource the SDK parses, so the test does
        // not depend on the colour values in it.
        val style = TWCMapSDKAlertStyleXMLParser(context).loadAlertStyles(R.raw.map_alert_styles)
            .first { it.phenomena == "TO" && it.significance == "W" }
        // Masking with 0xFFFFFF keeps only the red, green and blue bytes, so the colour is
        // compared and the alpha the polygon ends up with is ignored.
        assertEquals(style.fillColor and 0xFFFFFF, (overlays(layer).single() as Polygon).fillColor!!.argb and 0xFFFFFF)
    }

    @Test
    fun featureLayersAreDrawnByTheirStylers() {
        // Two quakes of different magnitude let the test check that magnitude changes both radius
        // and colour.
        product("earthquakes", feature("small", "Point", "[-97,31]", """{"magnitude":2.5}"""),
            feature("big", "Point", "[139,35]", """{"magnitude":6.1}"""))
        product("temperaturePlots", feature("miami", "Point", "[-80,26]", """{"temperature":72}"""))
        product("stormCells", feature("cell", "Point", "[-97,35]"), feature("track", "LineString", "[[-97,35],[-96,35.5]]"))
        product("tropicalTracks", feature("track", "LineString", "[[-70,25],[-75,28]]"), feature("now", "Point", "[-70,25]"))
        val layers = listOf(
            TWCMapSDKFeatureLayerType.Earthquakes, TWCMapSDKFeatureLayerType.TemperaturePlots,
            TWCMapSDKFeatureLayerType.StormCells, TWCMapSDKFeatureLayerType.TropicalTracks
        ).map { TWCMapSDKFeatureLayer(it).also(mapView::addLayer) }
        // Temperature plots have one feature and every other product has two, so each layer is
        // waited on until it shows its full count.
        waitFor { layers.all { overlays(it).size == if (it.type == TWCMapSDKFeatureLayerType.TemperaturePlots) 1 else 2 } }

        // map keeps the order of the layers list, so the four destructured lists line up with the
        // four types above.
        val (quakes, temperatures, cells, tracks) = layers.map { overlays(it) }
        // Feature ids are unique within the product, so associateBy loses nothing.
        val circles = quakes.map { it as CircleMarker }.associateBy { it.feature!!.id }
        assertTrue(circles.getValue("big").radius > circles.getValue("small").radius)
        assertNotEquals(circles.getValue("big").fillColor, circles.getValue("small").fillColor)
        assertEquals("72°", (temperatures.single() as TextMarker).text)
        val cell = cells.filterIsInstance<ImageMarker>().single()
        // The image marker's style names a style image, and that image has to be registered in the
        // map style for the marker to draw.
        assertNotNull(mapView.map.style.getStyleImage(cell.style!!.source!!))
        assertEquals(1, cells.filterIsInstance<Polyline>().size)
        // A track draws its line as a Polyline and its current point as a CircleMarker.
        assertEquals(setOf(Polyline::class, CircleMarker::class), tracks.map { it::class }.toSet())
    }

    @Test
    fun lightningFilterIsMovedByValidLocationAndKeptOnInvalidOne() {
        product("lightning", feature("kansas", "Point", "[-98,40]"), feature("florida", "Point", "[-81,28]"))
        val layer = TWCMapSDKFeatureLayer(TWCMapSDKFeatureLayerType.Lightning)
        mapView.addLayer(layer)
        // Only strikes within 100 miles of the middle of the United States show at first.
        waitFor { shownIds(layer) == setOf("kansas") }
        // The centre moves to just by the Florida strike, which puts Kansas out of range.
        layer.resetLightningLocation(28.2, -81.3)
        waitFor { shownIds(layer) == setOf("florida") }
        // Latitude 95 is beyond 90 and longitude 200 on the next line is beyond 180, so both calls
        // are expected to leave the filter where it was.
        layer.resetLightningLocation(95.0, -98.0)
        layer.resetLightningLocation(40.0, 200.0)
        // A condition that must stay false can't be waited for, so the looper gets three turns to
        // apply any change before the check.
        repeat(3) { idle() }
        assertEquals(setOf("florida"), shownIds(layer))
    }

    @Test
    fun alertTypesFilterTheStyles() {
        product(ALERTS, feature("to", "Polygon", square(-98.0, 35.0), """{"phenomena":"TO","significance":"W"}"""),
            feature("sv", "Polygon", square(-90.0, 33.0), """{"phenomena":"SV","significance":"W"}"""),
            feature("other", "Polygon", square(-85.0, 40.0), """{"phenomena":"XX","significance":"W"}"""))
        val layer = TWCMapSDKAlertLayer(context).apply { addAlertType(TWCMapSDKAlertLayerType.SevereThunderstorm) }
        mapView.addLayer(layer)
        // A type not added, and an alert no style matches, draw nothing.
        waitFor { shownIds(layer).isNotEmpty() }
        // Waiting only for a non-empty set and then checking the exact set makes an extra id fail
        // the test instead of hanging it until the timeout.
        assertEquals(setOf("sv"), shownIds(layer))
        // Adding a type restyles the layer already on the map.
        layer.addAlertType(TWCMapSDKAlertLayerType.Tornado)
        waitFor { shownIds(layer) == setOf("sv", "to") }
    }

    /**
     * single() throws unless the layer maps to exactly one pangea layer; that layer's overlays are
     * fetched from the map style by its id.
     */
    private fun overlays(layer: TWCMapSDKLayer) =
        mapView.map.style.getLayerOverlays(layer.pangeaLayers.single().id).map { it as Overlay }

    /**
     * A set makes the comparison ignore overlay order; every overlay is expected to carry a
     * feature.
     */
    private fun shownIds(layer: TWCMapSDKLayer) = overlays(layer).map { it.feature!!.id }.toSet()

    /**
     * Writes a FeatureCollection to name/1700000000000/features.geojson under the folder root,
     * making the parent directories first; features are joined as raw JSON.
     */
    private fun product(name: String, vararg features: String) {
        File(folder.root, "$name/1700000000000/features.geojson").apply { parentFile!!.mkdirs() }
            .writeText("""{"type":"FeatureCollection","features":[${features.joinToString(",")}]}""")
    }

    /**
     * coordinates and properties are put in unquoted, so callers pass JSON text; properties
     * defaults to an empty object.
     */
    private fun feature(id: String, type: String, coordinates: String, properties: String = "{}") =
        """{"type":"Feature","id":"$id","geometry":{"type":"$type","coordinates":$coordinates},"properties":$properties}"""

    /**
     * Builds a closed one-degree ring of five positions with the first repeated last;
     * square(-98.0, 35.0) spans longitudes -98 to -97 and latitudes 35 to 36.
     */
    private fun square(longitude: Double, latitude: Double) =
        "[[[$longitude,$latitude],[${longitude + 1},$latitude],[${longitude + 1},${latitude + 1}],[$longitude,${latitude + 1}],[$longitude,$latitude]]]"

    /**
     * Runs every task queued on the main looper, then sleeps briefly so background work has time
     * to post its results for the next turn.
     */
    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }

    /** Runs the main looper until [condition] holds. */
    private fun waitFor(condition: () -> Boolean) {
        // A ten-second deadline; check throws IllegalStateException with "Timed out" once it
        // passes, so a missing overlay fails the test instead of hanging it.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            idle()
        }
    }

    private companion object {
        /** The alerts' product key. */
        const val ALERTS = "648"
    }
}
