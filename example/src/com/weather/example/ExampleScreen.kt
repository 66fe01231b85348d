/*
 * Writes a fresh data folder on each create, starts a local data service over it and starts the
 * map SDK against that service. It then stacks national radar, tornado alerts, earthquakes and one
 * local radar site on a TWCMapView. The radar layers and the site are exposed, so a runner can
 * wait on animation state and find the site's marker. Frame folders are named by epoch-millisecond
 * times aligned to the minute. The national radar's frames are five minutes apart, matching
 * Radar's 300-second observed step.
 */
package com.weather.example

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import com.cyratra.android.utils.TBLSdkDetailsHelper
import com.weather.dataservice.LocalDataService
import com.weather.mapsdk.TWCMapSDK
import com.weather.mapsdk.TWCMapView
import com.weather.mapsdk.enums.TWCMapSDKAlertLayerType
import com.weather.mapsdk.enums.TWCMapSDKFeatureLayerType
import com.weather.mapsdk.enums.TWCMapSDKRasterLayerType
import com.weather.mapsdk.layers.TWCMapSDKAlertLayer
import com.weather.mapsdk.layers.TWCMapSDKFeatureLayer
import com.weather.mapsdk.layers.TWCMapSDKLocalRadarLayer
import com.weather.mapsdk.layers.TWCMapSDKRasterLayer
import com.weather.mapsdk.models.radar.LocalRadarData
import com.weather.mapsdk.props.MapOptions
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.overlay.ImageMarker
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * An app screen that shows the map SDK's layers: national radar, tornado alerts, earthquakes and
 * one local radar site, loaded from a small data folder served by the local data service.
 */
class ExampleScreen : Activity() {
    lateinit var mapView: TWCMapView
    lateinit var radar: TWCMapSDKRasterLayer
    lateinit var localRadar: TWCMapSDKLocalRadarLayer
    /**
     * The one site the local radar layer shows, drawn with a 16-pixel solid blue bitmap; its
     * layerId also names the folder writeData fills with its frames.
     */
    val site = LocalRadarData("site-ktlx", "KTLX", 35.33, -97.28, true, solid(16, Color.BLUE), null, 230.0)
    private lateinit var service: LocalDataService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Deletes any folder left by an earlier run, so each start serves only freshly written
        // frames.
        val dataDir = File(filesDir, "weather-data").apply { deleteRecursively() }
        writeData(dataDir)
        // The service must be running before TWCMapSDK.start, which takes its baseUrl as the data
        // root.
        service = LocalDataService.start(dataDir)
        // This comes before any layer is added, since addLayer throws when the SDK is not started.
        TWCMapSDK.start(this, MapOptions(sunApiKey = "example-key", sunProductSet = "example", sunBaseUrl = service.baseUrl))

        mapView = TWCMapView(this)
        setContentView(mapView)
        // A zoom-5 camera near the site keeps its marker on screen for the runner's tap.
        mapView.viewport.moveCamera(GeoPoint(-97.5, 35.5), 5.0)
        radar = TWCMapSDKRasterLayer(TWCMapSDKRasterLayerType.Radar)
        radar.setAnimatorDataCallback {
            println("Radar frames: ${it.observed.size} observed, ${it.future.size} future")
        }
        mapView.addLayer(radar)
        mapView.addLayer(TWCMapSDKAlertLayer(this).apply { addAlertType(TWCMapSDKAlertLayerType.Tornado) })
        mapView.addLayer(TWCMapSDKFeatureLayer(TWCMapSDKFeatureLayerType.Earthquakes))
        // Adding localRadar also adds the radar it is built on, but addLayer skips a layer already
        // on the map.
        localRadar = TWCMapSDKLocalRadarLayer(this, radar)
        localRadar.setAnimatorDataCallback {
            println("Local radar frames: ${it.observed.size} observed, ${it.future.size} future")
        }
        localRadar.radars += site
        mapView.addLayer(localRadar)
    }

    /** Prints what the renderer holds and the animation state. */
    fun printMap() {
        val style = mapView.map.style
        println("Map ${mapView.map.width}x${mapView.map.height}, zoom ${mapView.viewport.zoomLevel}; layers, bottom first:")
        style.styleLayers.forEach { layer ->
            val overlays = style.getLayerOverlays(layer.id).groupingBy { it.javaClass.simpleName }.eachCount()
            // Tiles are listed by zoom, column and row.
            val tiles = style.getLayerTiles(layer.id).map { "${it.z}/${it.x}/${it.y}" }
            println("  ${layer.id} (${layer.type}): overlays $overlays, tiles $tiles, opacity ${style.getStyleLayerProperty(layer.id, "opacity")}")
            // Image markers, such as the site's, are listed with their style.
            style.getLayerOverlays(layer.id).filterIsInstance<ImageMarker>().forEach { println("    marker ${it.style}") }
        }
        println("Storyboard frames: ${mapView.viewport.animator.storyBoard.map { it.frames }}")
        println("Radar animator: ${radar.animatorInfoState.value}")
        println("Local radar animator: ${localRadar.animatorInfoState.value}")
    }

    /** Prints the device details that the ad SDK's helper attaches to its requests. */
    fun printDeviceDetails() {
        println("Device details: " + TBLSdkDetailsHelper.createSdkJsonString(this, null, TBLSdkDetailsHelper.SDK_TYPE_API, true))
    }

    override fun onDestroy() {
        // Only the two radar layers are removed here, which disposes their animator subscriptions
        // before the service stops.
        listOf(localRadar, radar).forEach(mapView::removeLayer)
        service.stop()
        super.onDestroy()
    }

    private fun writeData(dir: File) {
        // Rounds the current time down to a whole minute, e.g. 1000095000 ms gives 16668 minutes,
        // or 1000080000 ms.
        val now = System.currentTimeMillis() / MINUTE * MINUTE
        // A single 256-pixel green PNG is reused for every frame tile.
        val tile = ByteArrayOutputStream().also { solid(256, Color.GREEN).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // Makes a folder per frame name under the product and writes the same tile into each.
        fun times(product: String, names: List<String>) = names.forEach {
            File(dir, "$product/$it").mkdirs()
            File(dir, "$product/$it/tile.png").writeBytes(tile)
        }
        // Five observed frames: now and 5, 10, 15 and 20 minutes before.
        times("radar", (0..4).map { "${now - it * 5 * MINUTE}" })
        // Three forecast frames named issue_valid, all issued now and valid 5, 10 and 15 minutes
        // ahead.
        times("radarFcst", (1..3).map { "${now}_${now + it * 5 * MINUTE}" })
        // Three local radar frames, six minutes apart.
        times(site.layerId, (0..2).map { "${now - it * 6 * MINUTE}" })
        // Writes one FeatureCollection per product into a folder named by the rounded time.
        fun features(product: String, json: String) = File(dir, "$product/$now/features.geojson").run {
            parentFile!!.mkdirs()
            writeText("""{"type":"FeatureCollection","features":[$json]}""")
        }
        // One square polygon spanning longitude -98 to -97 and latitude 35 to 36, which contains
        // the site.
        features("648", """{"type":"Feature","id":"tornado-1","properties":{"phenomena":"TO","significance":"W"},
            "geometry":{"type":"Polygon","coordinates":[[[-98,35],[-97,35],[-97,36],[-98,36],[-98,35]]]}}""")
        // Two earthquake points, quake-0 with magnitude 3 and quake-1 with magnitude 4.
        features("earthquakes", listOf(-96.8 to 35.9, -98.1 to 34.7).mapIndexed { i, (lon, lat) ->
            """{"type":"Feature","id":"quake-$i","properties":{"magnitude":${3 + i}},"geometry":{"type":"Point","coordinates":[$lon,$lat]}}"""
        }.joinToString(","))
    }

    private companion object {
        const val MINUTE = 60_000L

        /**
         * A square ARGB_8888 bitmap filled with one color, used both for tiles and the site icon.
         */
        fun solid(size: Int, color: Int): Bitmap =
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
    }
}
