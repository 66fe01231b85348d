/*
 * Tests MapboxViewport.coveringTiles: the zoom level depends on the tile size, on whether the
 * camera zoom is rounded or floored, and on the allowed zoom range. Columns wrap at the
 * antimeridian. The zoomed and regionChanged events are counted to check that zoomed fires only
 * when the zoom changes, while the region event fires on every move.
 */
package com.weather.pangea.mapbox

import com.mapbox.maps.MapboxMap
import com.weather.pangea.geography.GeoPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MapboxViewportTest {
    @Test
    fun coveringTilesFollowTheCameraZoomTileSizeAndZoomRange() {
        val viewport = MapboxViewport(RuntimeEnvironment.getApplication(), MapboxMap())
        val zooms = mutableListOf<Double>()
        var regions = 0
        viewport.zoomed.subscribe { zooms += it }
        viewport.regionChanged.subscribe { regions++ }
        // Returns the covering tiles as x, y, z triples, so sets can be compared directly.
        fun tiles(size: Int, min: Int, max: Int, round: Boolean) =
            viewport.coveringTiles(size, min, max, round).map { listOf(it.x, it.y, it.z) }.toSet()

        // A 512 pixel view at zoom 3 shows 45 degrees either side; 512 tiles are taken a level lower.
        viewport.moveCamera(GeoPoint(0.0, 0.0), 3.0)
        // Zoom 2 has a 4 by 4 grid, and 45 degrees either side of the origin covers its middle
        // four tiles.
        assertEquals(setOf(listOf(1, 1, 2), listOf(2, 1, 2), listOf(1, 2, 2), listOf(2, 2, 2)), tiles(512, 0, 10, false))

        viewport.moveCamera(GeoPoint(0.0, 0.0), 3.6)
        // Rounding turns 3.6 into 4, while flooring gives 3.
        assertEquals(setOf(4), tiles(256, 0, 10, true).map { it[2] }.toSet())
        assertEquals(setOf(3), tiles(256, 0, 10, false).map { it[2] }.toSet())
        // A maximum of 2 caps the level at 2.
        assertEquals(setOf(2), tiles(256, 0, 2, false).map { it[2] }.toSet())
        // The floored level of 3 is below the minimum of 5, so no tiles are returned.
        assertTrue(tiles(256, 5, 10, false).isEmpty())

        // Across the antimeridian the columns wrap around the grid.
        viewport.moveCamera(GeoPoint(180.0, 0.0), 3.6)
        assertTrue(viewport.bounds.east > 180.0)
        // At zoom 3 there are 8 columns, so the view takes the last column, 7, and wraps to 0.
        assertEquals(setOf(7, 0), tiles(256, 0, 10, false).map { it[0] }.toSet())

        // The third move kept zoom 3.6, so zoomed fired only twice, while every one of the three
        // moves changed the region.
        assertEquals(listOf(3.0, 3.6), zooms)
        assertEquals(3, regions)
    }
}
