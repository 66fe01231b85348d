/*
 * Tests the Sun raster and feature sources end to end against a LocalDataService that serves files
 * written into a temporary folder. Each test lays out product files as the service expects and
 * builds a source with an HttpClient. It activates the source and pumps the Robolectric main
 * looper until the source is ready, then fetches tiles or a region and pumps again until the
 * FetchProgress stops pending. start runs before each test builds its sources, and stop shuts the
 * server after each test. Assertions read the progress result either as tile bytes turned into
 * strings or as feature ids.
 */
package com.weather.pangea.source

import android.os.Looper
import com.weather.dataservice.LocalDataService
import com.weather.pangea.data.DataTile
import com.weather.pangea.data.DataTimeInstant
import com.weather.pangea.data.Feature
import com.weather.pangea.data.Validity
import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.network.HttpClient
import com.weather.pangea.source.feature.FeatureFetchOptions
import com.weather.pangea.source.feature.SunFeatureSource
import com.weather.pangea.source.feature.SunFeatureSourceOptions
import com.weather.pangea.source.raster.RasterFetchOptions
import com.weather.pangea.source.raster.SunRasterSource
import com.weather.pangea.source.raster.SunRasterSourceOptions
import java.io.File
import kotlinx.datetime.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SunSourcesTest {
    /**
     * The rule must be put on the getter so JUnit sees it in Kotlin; TemporaryFolder gives each
     * test a fresh folder and deletes it afterwards.
     */
    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var service: LocalDataService

    @Before
    fun start() {
        // The service serves folder.root, so anything written through file() is visible to it at
        // once; sunBaseUrl then points at this server's port.
        service = LocalDataService.start(folder.root)
        sunBaseUrl = service.baseUrl
    }

    @After
    fun stop() {
        service.stop()
    }

    /**
     * Creates the parent folders first, because paths such as radar/<run>_<time>/tile.png are
     * nested several levels deep.
     */
    private fun file(path: String, text: String) = File(folder.root, path).run {
        parentFile!!.mkdirs()
        writeText(text)
    }

    /** Runs the main looper until [condition] holds. */
    private fun waitFor(condition: () -> Boolean) {
        // Gives up after ten seconds by throwing from check. Each round runs the looper's pending
        // tasks, then sleeps 5 ms so the server threads can answer.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /**
     * Uses the set "set" and the key "key", and returns only once the source reports ready.
     */
    private fun readyRasterSource(product: String) =
        SunRasterSource(product, "set", "key", HttpClient(), SunRasterSourceOptions()).apply {
            activate()
            waitFor { isReady }
        }

    /**
     * Returns one entry per requested tile: its bytes decoded as text, or null while that tile has
     * not loaded.
     */
    private fun FetchProgress.images() = (result as List<*>).map { (it as DataTile?)?.bytes?.let(::String) }

    @Test
    fun rasterSourceLoadsItsTimesAndTheRequestedTiles() {
        // The older run has only T1, while the newer run has T1 and T2. The service answers every
        // tile of a time with its tile.png.
        file("radar/${RUN1}_$T1/tile.png", "old run")
        file("radar/${RUN2}_$T1/tile.png", "t1")
        file("radar/${RUN2}_$T2/tile.png", "t2")
        // Counts the changed events, so the test can check that loading the series reports exactly
        // one change.
        var changes = 0
        val source = SunRasterSource("radar", "set", "key", HttpClient(), SunRasterSourceOptions())
        source.changed.subscribe { changes++ }
        source.activate()
        waitFor { source.isReady }

        assertEquals(1, changes)
        // Sequences come latest run first: RUN2 (1_699_999_000_000) before RUN1
        // (1_699_990_000_000), as the series sorts runtimes descending.
        assertEquals(listOf(RUN2, RUN1), source.sequences.map { it.runtime?.toEpochMilliseconds() })
        // The current sequence is RUN2, with its times descending: T2, then T1.
        assertEquals(listOf(T2, T1), source.currentSequence!!.times.map { (it as DataTimeInstant).instant.toEpochMilliseconds() })
        // One second after T1 is still before T2, which is 300 s later. The expected "t1" bytes
        // show the lookup lands on T1.
        val tileset = source.findTileset(Instant.fromEpochMilliseconds(T1 + 1_000))!!
        val tiles = listOf(DataTile(0, 0, 1, tileset.tileSize, tileset.time), DataTile(1, 1, 1, tileset.tileSize, tileset.time))
        // fetch returns a progress at once, with a null placeholder for every tile not yet loaded.
        val progress = source.fetch(tiles, RasterFetchOptions(false, false, null)) {}!!
        assertEquals(listOf(null, null), progress.images())
        waitFor { !progress.isPending }
        // Both tiles get the same bytes, because the folder has only the shared tile.png.
        assertEquals(listOf("t1", "t1"), progress.images())
        source.dispose()
    }

    @Test
    fun rasterFetchSkipsRepeatsShowsLowerZoomPlaceholdersAndCountsFailures() {
        // Only tile 0/0/0 at zoom 0 and tile 0/0 at zoom 1 exist. Tile 1/0 at zoom 1 has neither
        // its own file nor a tile.png, so the service answers 404.
        file("sat/$T1/0/0/0.png", "z0")
        file("sat/$T1/1/0/0.png", "z1")
        val source = readyRasterSource("sat")
        val time = source.findTileset(Instant.fromEpochMilliseconds(T1))!!.time
        fun tile(x: Int, y: Int, z: Int) = DataTile(x, y, z, TILE, time)

        val first = source.fetch(listOf(tile(0, 0, 0)), RasterFetchOptions(false, false, null)) {}!!
        // A repeat of the same tile, carrying the token of the first fetch, returns null instead
        // of a new progress.
        assertNull(source.fetch(listOf(tile(0, 0, 0)), RasterFetchOptions(false, false, first.token)) {})
        waitFor { !first.isPending }

        // Blending shows the loaded zoom 0 tile until each zoom 1 tile arrives; a failed tile keeps it.
        val progress = source.fetch(listOf(tile(0, 0, 1), tile(1, 0, 1)), RasterFetchOptions(true, false, first.token)) {}!!
        // With blend on, each zoom 1 tile first shows the loaded zoom 0 image.
        assertEquals(listOf("z0", "z0"), progress.images())
        waitFor { !progress.isPending }
        // x 0 gets its own image; x 1 failed and keeps the zoom 0 image.
        assertEquals(listOf("z1", "z0"), progress.images())
        assertEquals(1, progress.failed)
        source.dispose()
    }

    @Test
    fun featureSourceReturnsTheFeaturesOfARegion() {
        // texas lies at (-97, 31) inside the queried region; japan lies at (139, 35) outside it.
        // The service cuts features per tile by their coordinates.
        file("storms/$T1/features.geojson", collection(point("texas", -97.0, 31.0), point("japan", 139.0, 35.0)))
        val options = SunFeatureSourceOptions().withValidity(Validity.INFINITE)
        val source = SunFeatureSource("storms", "key", HttpClient(), options)
        source.activate()
        waitFor { source.isReady }

        val region = GeoBounds(-110.0, 25.0, -90.0, 40.0)
        // The region is fetched at zoom 4 for T1, with default options.
        val progress = source.fetch(region, 4, Instant.fromEpochMilliseconds(T1), FeatureFetchOptions(), null)!!
        waitFor { !progress.isPending }
        assertEquals(listOf("texas"), (progress.result as Set<*>).map { (it as Feature).id })
        source.dispose()
    }

    private companion object {
        /**
         * T2 is five minutes after T1. RUN1 and RUN2 are 10_000_000 ms and 1_000_000 ms before T1,
         * and folder names join a run and a time as run_time.
         */
        const val T1 = 1_700_000_000_000
        const val T2 = 1_700_000_300_000
        const val RUN1 = 1_699_990_000_000
        const val RUN2 = 1_699_999_000_000
        val TILE = com.weather.pangea.core.Size(256.0, 256.0)
    }
}
