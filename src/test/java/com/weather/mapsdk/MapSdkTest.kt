/*
 * Robolectric tests that run the map SDK end to end against a LocalDataService serving a temporary
 * folder, in which each product's times are directories holding one tile. Each test writes the
 * times it needs, adds layers to a 512 by 512 TWCMapView, then pumps the main looper before
 * checking the results. Where background work must finish, the pumping is mixed with real sleeps.
 * The checks cover style layer ids, the shared animator's storyboard spans, the AnimatorData
 * callbacks and progress. TWCMapSDK is global, so start runs it afresh for each test, and stop
 * resets the log level, removes any local radar layer held in sites and stops the service.
 */
package com.weather.mapsdk

import android.graphics.Bitmap
import android.os.Looper
import com.weather.dataservice.LocalDataService
import com.weather.mapsdk.container.AnimatorData
import com.weather.mapsdk.enums.TWCLogLevel
import com.weather.mapsdk.enums.TWCMapSDKAnimationMode
import com.weather.mapsdk.enums.TWCMapSDKFeatureLayerType
import com.weather.mapsdk.enums.TWCMapSDKRasterLayerType
import com.weather.mapsdk.exception.TWCMapException
import com.weather.mapsdk.layers.TWCMapSDKAlertLayer
import com.weather.mapsdk.layers.TWCMapSDKFeatureLayer
import com.weather.mapsdk.layers.TWCMapSDKLocalRadarLayer
import com.weather.mapsdk.layers.TWCMapSDKRasterLayer
import com.weather.mapsdk.models.radar.LocalRadarData
import com.weather.mapsdk.props.MapOptions
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.overlay.ImageMarker
import com.weather.pangea.visual.ImageStyle
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MapSdkTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Truncated to a whole minute by integer division, so 125_000 ms becomes 120_000 and every
     * test time is a multiple of MINUTE.
     */
    private val now = System.currentTimeMillis() / MINUTE * MINUTE
    /**
     * Three observed times five minutes apart, ending at now; with the two forecast times after
     * it, the radar storyboard is expected as spans of 3, 0 and 2 frames.
     */
    private val observed = listOf(now - 10 * MINUTE, now - 5 * MINUTE, now)
    private val future = listOf(now + 5 * MINUTE, now + 10 * MINUTE)
    private val site = LocalRadarData("site-ktlx", "KTLX", 35.3, -97.3, true, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), null, 230.0)
    private lateinit var service: LocalDataService
    private lateinit var view: TWCMapView
    /**
     * Set only by showSite, so stop can remove a local radar layer still on the view.
     */
    private var sites: TWCMapSDKLocalRadarLayer? = null

    @Before
    fun start() {
        service = LocalDataService.start(folder.root)
        // The first two options are the API key and the product set whose absence the failure test
        // checks; the base URL points requests at the local service.
        TWCMapSDK.start(app, MapOptions("key", "set", service.baseUrl))
        // Laying out gives the view a size, so a tap at 256, 256 lands on its center.
        view = TWCMapView(app).apply { layout(0, 0, 512, 512) }
    }

    /** A turning arm leaves the transitions' shared looper on the next tick, so later tests start it again. */
    @After
    fun stop() {
        // The log level is global, and one test raises it to Info.
        TWCMapSDK.logLevel = TWCLogLevel.None
        sites?.let(view::removeLayer)
        tick()
        service.stop()
    }

    /**
     * Advances the main looper's clock by 16 ms, about one display frame, running whatever falls
     * due in that time.
     */
    private fun tick() = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16))

    /**
     * Creates one folder per time under the product and writes a tile whose bytes are the product
     * name; the first test reads those bytes back from the map.
     */
    private fun time(product: String, vararg names: Any) = names.forEach {
        File(folder.root, "$product/$it").mkdirs()
        File(folder.root, "$product/$it/tile.png").writeText(product)
    }

    /** The national radar: observed times, and forecast times of one run. */
    private fun writeRadar() {
        time("radar", *observed.toTypedArray())
        // Forecast folders are named by run time and valid time; here a single run at now covers
        // both future times.
        time("radarFcst", *future.map { "${now}_$it" }.toTypedArray())
    }

    /**
     * Polls with real sleeps because the results come from work off the main thread; each pass
     * runs what that work posted, and the test fails after ten seconds of wall time.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /**
     * The frame count of each span in the shared animator's storyboard, in order.
     */
    private fun frames() = view.viewport.animator.storyBoard.map { it.frames }

    /**
     * Every AnimatorData the layer reports is appended, so data.last() is the latest one.
     */
    private fun rasterLayer(type: TWCMapSDKRasterLayerType, data: MutableList<AnimatorData>) =
        TWCMapSDKRasterLayer(type).apply { setAnimatorDataCallback { data += it } }

    @Test
    fun appStartsTheSdkAndAddsAndRemovesLayersOnAMapView() {
        writeRadar()
        val radar = TWCMapSDKRasterLayer(TWCMapSDKRasterLayerType.Radar)
        val alerts = TWCMapSDKAlertLayer(app)
        listOf(radar, alerts, TWCMapSDKFeatureLayer(TWCMapSDKFeatureLayerType.Earthquakes)).forEach(view::addLayer)
        val ids = { view.map.style.styleLayers.map { it.id } }
        val alertId = alerts.pangeaLayers.single().id
        // The raster layer adds two style layers, observed then forecast, ahead of the alert and
        // earthquake layers, in the order the layers were added.
        assertEquals(listOf("obs_radar_Radar", "fut_radarFcst_Radar", alertId, "feature_earthquakes_Earthquakes"), ids())

        waitFor { view.map.style.getLayerTiles("obs_radar_Radar").isNotEmpty() }
        // The tile bytes are the product name written by time(), so the observed layer has read
        // the radar folder.
        assertEquals("radar", String(view.map.style.getLayerTiles("obs_radar_Radar")[0].bytes!!))
        view.removeLayer(radar)
        // Removing the raster layer takes both of its style layers away.
        assertEquals(listOf(alertId, "feature_earthquakes_Earthquakes"), ids())
    }

    @Test
    fun rasterLayerAnimatesTheLoadedTimesAndReportsTheAnimatorState() {
        writeRadar()
        val data = mutableListOf<AnimatorData>()
        val radar = rasterLayer(TWCMapSDKRasterLayerType.Radar, data)
        view.addLayer(radar)
        // Three observed frames, an empty span and two forecast frames.
        waitFor { frames() == listOf(3, 0, 2) }

        assertEquals(AnimatorData(future, observed), data.last())
        val info = radar.animatorInfoState.value!!
        // The playhead rests on frame 3 of 5, the last observed frame, whose time is now.
        assertEquals(Triple(3, 5, now), Triple(info.frameNumber, info.frameCount, info.timeMillis))
        // The observed frames fill progress 0 to 0.5, the future ones 0.5 to 1.
        assertEquals(0.5f, radar.animatorProgressState.value)
        // Frame 5 is the last forecast frame, the end of the progress.
        view.viewport.animator.playhead.move(5)
        assertEquals(1f, radar.animatorProgressState.value)
    }

    @Test
    fun layersFailBeforeTheSdkIsStartedOrWithoutItsKeys() {
        // Runs the action, requires a TWCMapException and returns its message.
        fun failure(add: () -> Any) = assertThrows(TWCMapException::class.java) { add() }.message
        val radar = { view.addLayer(TWCMapSDKRasterLayer(TWCMapSDKRasterLayerType.Radar)) }
        val quakes = { view.addLayer(TWCMapSDKFeatureLayer(TWCMapSDKFeatureLayerType.Earthquakes)) }
        // Clearing authentication makes every layer kind fail; the alert layer fails already when
        // it is constructed.
        TWCMapSDK.isAuthenticated = false
        listOf(radar, quakes, { TWCMapSDKAlertLayer(app) }).forEach {
            assertEquals("MapSDK is not authenticated.", failure(it))
        }

        // Restarting without an API key makes each layer fail with the key message, including a
        // local radar layer with a site.
        TWCMapSDK.start(app, MapOptions(null, "set", service.baseUrl))
        val sites = { view.addLayer(TWCMapSDKLocalRadarLayer(app, null).apply { radars += site }) }
        listOf(radar, quakes, { TWCMapSDKAlertLayer(app) }, sites).forEach {
            assertEquals("Missing required SUN API KEY to add or remove layers.", failure(it))
        }

        TWCMapSDK.start(app, MapOptions("key", null, service.baseUrl))
        assertEquals("Missing required SUN PRODUCT SET to add or remove layers.", failure(radar))
        // None of the failed attempts left a style layer behind.
        assertTrue(view.map.style.styleLayers.isEmpty())
    }

    @Test
    fun animationModePicksPastFutureOrCombinedFrames() {
        writeRadar()
        val data = mutableListOf<AnimatorData>()
        view.addLayer(rasterLayer(TWCMapSDKRasterLayerType.Radar, data))
        waitFor { frames() == listOf(3, 0, 2) }

        view.animationMode = TWCMapSDKAnimationMode.PAST
        // PAST keeps only the observed span and reports no future times; FUTURE keeps only the
        // forecast span and reports no observed times.
        assertEquals(listOf(3) to AnimatorData(emptyList(), observed), frames() to data.last())
        view.animationMode = TWCMapSDKAnimationMode.FUTURE
        assertEquals(listOf(2) to AnimatorData(future, emptyList()), frames() to data.last())
    }

    @Test
    fun radarForecast24hrTakesTheFirstRunWithEnoughUpcomingFrames() {
        // The latest run has too few frames; of the two older runs with 120, the later one is taken.
        time("radarFcst", *future.map { "${now}_$it" }.toTypedArray())
        // Two older runs, one and two hours back, each with 120 valid times five minutes apart;
        // the run an hour back starts at now + 5 min.
        listOf(1L, 2L).forEach { run ->
            time("radarFcst", *(0 until 120).map { "${now - run * HOUR}_${now + run * 5 * MINUTE + it * 5 * MINUTE}" }.toTypedArray())
        }
        val data = mutableListOf<AnimatorData>()
        view.addLayer(rasterLayer(TWCMapSDKRasterLayerType.RadarFcst24hr, data))
        waitFor { data.isNotEmpty() }

        // Hourly frames of the run's ten hours.
        assertEquals((0 until 10).map { now + 5 * MINUTE + it * HOUR }, data.last().future)
        // The 120 five-minute times span ten hours, and taking every twelfth gives these ten
        // frames in a single span.
        assertEquals(listOf(10), frames())
    }

    /** The national radar and a local radar site with two observed times, shown on the map around the site. */
    private fun showSite(data: MutableList<AnimatorData>): TWCMapSDKLocalRadarLayer {
        writeRadar()
        // The site's own observed times differ from the national radar's.
        time("site-ktlx", now - 15 * MINUTE, now - 5 * MINUTE)
        // The local radar layer wraps a national radar layer, and the loop it reports draws on
        // both.
        val sites = TWCMapSDKLocalRadarLayer(app, TWCMapSDKRasterLayer(TWCMapSDKRasterLayerType.Radar))
        this.sites = sites
        sites.setAnimatorDataCallback { data += it }
        sites.radars += site
        view.addLayer(sites)
        // Centers the camera on the site at zoom 6, so the view's center is the site marker.
        view.viewport.moveCamera(GeoPoint(site.longitude, site.latitude), 6.0)
        return sites
    }

    /**
     * Every overlay of every style layer is searched; single fails unless exactly one image marker
     * shows the site's sweeping arm.
     */
    private fun arm() = view.map.style.styleLayers.flatMap { view.map.style.getLayerOverlays(it.id) }
        .filterIsInstance<ImageMarker>().single { it.style?.source == "SweepingArmImageKTLX" }

    private fun armStyle(): ImageStyle {
        // The real sleep lets time pass for the arm's transition, and the tick runs its next frame
        // before the style is read.
        Thread.sleep(20)
        tick()
        return arm().style as ImageStyle
    }

    @Test
    fun localRadarSiteShowsItsMarkerAndATapTurnsItsArmAndLoop() {
        val data = mutableListOf<AnimatorData>()
        val sites = showSite(data)
        val style = view.map.style
        assertTrue(style.styleLayers.any { it.id == "obs_radar_Radar" })
        assertEquals(site.onlineIcon, style.getStyleImage("site-ktlx"))
        val marker = style.styleLayers.flatMap { style.getLayerOverlays(it.id) }.filterIsInstance<ImageMarker>()
            .single { it.feature?.properties?.get("LocalRadarLayer") == site }
        assertEquals("site-ktlx", marker.style?.source)
        // The arm is hidden until a site is active.
        assertEquals(0.0, armStyle().opacity, 0.0)
        // With no active site the national loop plays; its last forecast frame is the end of the progress.
        waitFor { frames() == listOf(3, 0, 2, 0) }
        view.viewport.animator.playhead.move(5)
        assertEquals(1f, sites.animatorProgressState.value)

        // The tap at the view's center hits the site marker and makes that site active.
        assertTrue(view.tap(256f, 256f))
        val first = armStyle()
        assertEquals(1.0, first.opacity, 0.0)
        // A later read shows the arm turned further than the first.
        assertTrue(armStyle().rotation > first.rotation)
        // The active site's loop: its own observed times, then the national radar's forecast.
        waitFor { data.lastOrNull() == AnimatorData(future, listOf(now - 15 * MINUTE, now - 5 * MINUTE)) }
        // The active loop has 2 + 0 + 2 frames, so frame 4 is its end.
        view.viewport.animator.playhead.move(4)
        assertEquals(1f, sites.animatorProgressState.value)
    }

    /** Runs what the main looper and the background computations post, for a while. */
    private fun settle() = repeat(40) {
        // Forty passes with 5 ms sleeps give background work about 200 ms of wall time.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }

    @Test
    fun theActiveSiteKeepsItsLoopWhenSitesSwitchAndTheNationalRadarReloads() {
        val data = mutableListOf<AnimatorData>()
        val sites = showSite(data)
        // A second site that shares the first site's icon and has three observed times of its own.
        val kinx = LocalRadarData("site-kinx", "KINX", 36.2, -95.6, true, site.onlineIcon, null, 230.0)
        time("site-kinx", now - 14 * MINUTE, now - 8 * MINUTE, now - 2 * MINUTE)
        sites.radars += kinx
        val loops = mapOf(
            site to listOf(now - 15 * MINUTE, now - 5 * MINUTE),
            kinx to listOf(now - 14 * MINUTE, now - 8 * MINUTE, now - 2 * MINUTE)
        )
        fun assertLoopOf(active: LocalRadarData) {
            settle()
            // After each switch the storyboard must be the active site's observed span, an empty
            // span and the national forecast, and the last callback must match it.
            assertEquals(listOf(loops.getValue(active).size, 0, future.size), frames())
            assertEquals(AnimatorData(future, loops.getValue(active)), data.last())
        }
        // Eight switches alternate between the two sites, starting with KINX, so each check
        // follows a switch away from the other site.
        repeat(8) {
            sites.activeRadar = if (it % 2 == 0) kinx else site
            assertLoopOf(sites.activeRadar!!)
        }
        // The national radar's reload finds a new time while KINX is active.
        sites.activeRadar = kinx
        time("radar", now - 15 * MINUTE)
        // Sixty seconds of looper time lets the national radar's reload run; KINX's loop must come
        // through it unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(60))
        assertLoopOf(kinx)
    }

    @Test
    fun aRemovedLocalRadarLayerLetsGoOfTheAnimatorAndTheNationalRadar() {
        val data = mutableListOf<AnimatorData>()
        val sites = showSite(data)
        // Activating and clearing the site three times rebuilds the loop repeatedly before the log
        // count is checked.
        repeat(3) {
            sites.activeRadar = site
            settle()
            sites.activeRadar = null
            settle()
        }
        // However often the loop was rebuilt, one move of the playhead (a time and a frame change) logs twice.
        TWCMapSDK.logLevel = TWCLogLevel.Info
        // Clears earlier logs so that only the move below is counted.
        ShadowLog.reset()
        view.viewport.animator.playhead.move(1)
        assertEquals(2, ShadowLog.getLogsForTag("MapSDKv2").count { "MapAnimation" in it.msg })

        // Once removed, the layer no longer sets the animator or calls back: the national radar's reload
        // gives its own loop, which stays visible on observed frames.
        view.removeLayer(sites)
        // Cleared so stop does not remove the layer a second time.
        this.sites = null
        // The number of callbacks so far; the reload below must not add to it.
        val calls = data.size
        time("radar", now - 15 * MINUTE)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(60))
        settle()
        // The national loop now has four observed frames, the three written earlier plus the new
        // time, and no callback was added.
        assertEquals(calls to listOf(4, 0, 2), data.size to frames())
        // nRadar stays fully opaque after the layer that wrapped it is removed.
        assertEquals(1.0, sites.nRadar!!.opacity, 0.0)
    }

    @Test
    fun sweepArmScaleFollowsTheZoom() {
        val sites = showSite(mutableListOf())
        sites.activeRadar = site
        val scale = armStyle().scale
        view.viewport.moveCamera(GeoPoint(site.longitude, site.latitude), 7.0)
        // One zoom level in, the arm's scale is expected to double.
        assertEquals(2.0, armStyle().scale / scale, 1e-6)
    }

    private companion object {
        /**
         * In milliseconds, the unit of System.currentTimeMillis and of the times in the folder
         * names.
         */
        const val MINUTE = 60_000L
        const val HOUR = 60 * MINUTE
    }
}
