/*
 * Tests RasterLayer with a source that answers every fetch at once. Each fetch records the
 * requested tiles and returns a finished FetchProgress of one-byte tiles, with a failure count
 * taken from failures. The test checks which tiles are requested for the camera view, in TMS row
 * numbering, and that the style gets them back in top-down rows. The failure listener gets null
 * after a clean fetch and the progress token when tiles fail. A time range that ends before the
 * animator's time removes the drawn tiles.
 */
package com.weather.pangea.layer.raster

import com.mapbox.maps.MapboxMap
import com.weather.pangea.core.ComparableRange
import com.weather.pangea.core.Size
import com.weather.pangea.data.DataTile
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.geography.TileScheme
import com.weather.pangea.mapbox.MapboxViewport
import com.weather.pangea.source.FetchProgress
import com.weather.pangea.source.Tileset
import com.weather.pangea.source.raster.RasterFetchOptions
import com.weather.pangea.source.raster.RasterSource
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.datetime.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RasterLayerTest {
    /** Loads every tile at once; [failures] of them fail. */
    private class TestRasterSource : RasterSource("test-raster") {
        val requested = mutableListOf<List<DataTile>>()
        var failures = 0

        /**
         * The source marks itself ready at once, so adding the layer triggers a fetch.
         */
        init {
            markReady()
        }

        /**
         * Every time uses 256 pixel tiles, zooms 0 to 10 and TMS rows.
         */
        override fun findTileset(time: Instant) = Tileset(Size(256.0, 256.0), 0..10, TileScheme.TMS, null)

        override fun fetch(tiles: List<DataTile>, options: RasterFetchOptions, callback: (FetchProgress) -> Unit): FetchProgress {
            requested += tiles
            // The count is copied so that the returned progress keeps the value it had when fetch
            // was called.
            val failures = failures
            return object : FetchProgress {
                /**
                 * The token is the requested list, which the failure check later compares against.
                 */
                override val token: Any = tiles
                override val isPending = false
                override val result = tiles.map { DataTile(it.x, it.y, it.z, it.size, it.time, it.tileScheme, bytes = byteArrayOf(1)) }
                override val failed = failures
                override val isDisposed = false
                override fun dispose() {}
            }
        }
    }

    @Test
    fun fetchesTheCoveringTilesInTmsRowsReportsFailuresAndDrawsOnlyInItsTimeRange() {
        val map = MapboxMap()
        val viewport = MapboxViewport(RuntimeEnvironment.getApplication(), map)
        viewport.moveCamera(GeoPoint(0.0, 60.0), 3.0)
        val source = TestRasterSource()
        val layer = RasterLayer(source, slidingEnabled = false)
        val failureTokens = mutableListOf<Any?>()
        layer.attachFailureListener { failureTokens += it }

        viewport.layers.add(layer.id, layer)

        // Rows 1 to 3 from the top of the zoom 3 grid are requested from the bottom and drawn back.
        assertEquals(setOf(6, 5, 4), source.requested.single().map { it.y }.toSet())
        assertEquals(setOf(3, 4), source.requested.single().map { it.x }.toSet())
        assertEquals(setOf(1, 2, 3), map.style.getLayerTiles(layer.id).map { it.y }.toSet())
        // A fetch with no failures still calls the listener, passing null.
        assertEquals(listOf<Any?>(null), failureTokens)

        source.failures = 1
        viewport.moveCamera(GeoPoint(10.0, 60.0), 3.0)
        // After a move, the new fetch fails one tile, and the listener receives that fetch's
        // token.
        assertEquals(listOf(null, source.requested.last()), failureTokens)

        // The range ends one millisecond before the animator's current time, so the layer has
        // nothing to draw.
        layer.setTimeRange(ComparableRange(Instant.DISTANT_PAST, viewport.animator.time - 1.milliseconds))
        assertTrue(map.style.getLayerTiles(layer.id).isEmpty())
    }
}
