/*
 * Tests TemporalTiledFeatureSourceSupport directly inside runBlocking. Its tile loader is a lambda
 * that parses GeoJSON built with point and collection, or returns null so the tile fails. The
 * temporal holds one sequence whose only instant is T, with infinite validity. Fetches return a
 * FetchProgress at once, and the loads run in the runBlocking scope given to the support. settled
 * yields until the progress stops pending, and every test calls complete() before it ends. Results
 * are read as sets of feature ids or of data times.
 */
package com.weather.pangea.source.feature.internal

import com.weather.pangea.core.Size
import com.weather.pangea.data.DataTile
import com.weather.pangea.data.DataTimeInstant
import com.weather.pangea.data.Feature
import com.weather.pangea.data.SimpleSlidingTemporal
import com.weather.pangea.data.TimeSequence
import com.weather.pangea.data.Validity
import com.weather.pangea.data.parseGeoJson
import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.source.FetchProgress
import com.weather.pangea.source.collection
import com.weather.pangea.source.feature.FeatureFetchOptions
import com.weather.pangea.source.feature.FeatureTimeMode
import com.weather.pangea.source.point
import com.weather.pangea.time.TimeSpan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import kotlinx.datetime.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class TemporalTiledFeatureSourceSupportTest {
    /**
     * The temporal has one sequence with no runtime and a single instant at at(0).
     */
    private val temporal = SimpleSlidingTemporal(false, Validity.INFINITE, null, null).apply {
        updateSequences(listOf(TimeSequence(null, listOf(DataTimeInstant(at(0), Validity.INFINITE)))))
    }

    /** A support over [temporal] whose tiles hold the GeoJSON that [geoJson] gives (null: the tile fails). */
    private fun CoroutineScope.support(geoJson: (DataTile) -> String?) = TemporalTiledFeatureSourceSupport(
        true, TimeSpan.ZERO, emptyList(), 0..12, -1, temporal, null, Size(256.0, 256.0), this
    ) { tile, customize -> geoJson(tile)?.let { parseGeoJson(it.byteInputStream(), addOptions = customize!!).getOrThrow() } }

    /**
     * Defaults to zoom 0, time at(0), default options and the whole world, and always passes null
     * as the last argument.
     */
    private fun TemporalTiledFeatureSourceSupport.fetch(
        zoom: Int = 0,
        time: Instant = at(0),
        options: FeatureFetchOptions = FeatureFetchOptions(),
        bounds: GeoBounds = GeoBounds.WORLD
    ) = fetch(bounds, zoom, time, options, null)

    /**
     * Yields in a loop because the loader coroutines share the runBlocking thread and only run
     * while this coroutine is suspended.
     */
    private suspend fun FetchProgress.settled() = apply { while (isPending) yield() }

    private fun FetchProgress?.ids() = (this!!.result as Set<*>).map { (it as Feature).id }.toSet()

    /**
     * A feature without a DataTimeInstant time maps to null.
     */
    private fun FetchProgress?.times() = (this!!.result as Set<*>).map { ((it as Feature).time as DataTimeInstant?)?.instant }.toSet()

    @Test
    fun dedupeKeepsPerIdTheFeatureClosestInTimeInMixedAndRangedModes() = runBlocking {
        // "cell" appears twice, 10 minutes before and 5 minutes after T. "fixed" has no validTime.
        val support = support {
            collection(point("cell", 0.0, 0.0, at(-10).ms), point("cell", 1.0, 1.0, at(5).ms), point("fixed", 2.0, 2.0))
        }
        support.fetch()!!.settled()
        // Without dedupe, both cells and fixed are returned, so the set holds 3 features.
        assertEquals(3, (support.fetch()!!.result as Set<*>).size)

        // MIXED measures from the data time, RANGED from the requested time.
        support.timeMode = FeatureTimeMode.MIXED
        // The cell at +5 is kept because it is 5 minutes from the data time, while the cell at -10
        // is 10 minutes away. fixed gives the null time.
        assertEquals(setOf(at(5), null), support.fetch(time = at(-8)).times())
        support.timeMode = FeatureTimeMode.RANGED
        // RANGED without dedupe still returns all 3.
        assertEquals(3, (support.fetch(time = at(-8))!!.result as Set<*>).size)
        // From the requested time -8, the cell at -10 is 2 minutes away and the cell at +5 is 13
        // minutes away, so the -10 cell wins.
        assertEquals(setOf(at(-10), null), support.fetch(time = at(-8), options = FeatureFetchOptions(dedupe = true)).times())
        support.complete()
    }

    @Test
    fun expiredFeaturesLeaveTheCacheAndAreReportedRemoved() = runBlocking {
        // expireTimeUTC is in seconds, so 1_000 lies long before T; "live" has no expiry.
        val support = support { collection(point("old", 0.0, 0.0, expires = 1_000), point("live", 1.0, 1.0)) }
        support.featureExpiringEnabled = true
        val removed = mutableListOf<Set<String>>()
        support.removed.subscribe { set -> removed += set.map { it.id }.toSet() }
        val first = support.fetch()!!.settled()
        assertEquals(setOf("old", "live"), first.ids())
        // Nothing changed since the first fetch, so a fetch with its token returns null.
        assertNull(support.fetch(options = FeatureFetchOptions(token = first.token)))

        // The first pass removes "old" and returns true; the second finds nothing left to remove
        // and returns false.
        assertTrue(support.removeExpiredFromCache())
        assertFalse(support.removeExpiredFromCache())
        assertEquals(listOf(setOf("old")), removed)
        // The expiry pass changes the token, so the same fetch runs again without the expired feature.
        assertEquals(setOf("live"), support.fetch(options = FeatureFetchOptions(token = first.token)).ids())
        support.complete()
    }

    @Test
    fun lowerZoomTilesStandInWhileTilesLoadAndFailedTilesAreCounted() = runBlocking {
        // Zoom 0 gives west and east. At zoom 1, tiles with x 0 give west2, and every other tile
        // fails.
        val support = support { tile ->
            when {
                tile.z == 0 -> collection(point("west", -90.0, 10.0), point("east", 90.0, 10.0))
                tile.x == 0 -> collection(point("west2", -90.0, 10.0))
                else -> null
            }
        }
        // The zoom 0 tile is loaded first so blending has features to stand in.
        support.fetch()!!.settled()
        // The bounds, between 1 and 60 degrees north, touch only the two northern zoom 1 tiles, x
        // 0 and x 1.
        val progress = support.fetch(1, options = FeatureFetchOptions(blend = true), bounds = GeoBounds(-170.0, 1.0, 170.0, 60.0))!!
        assertEquals(setOf("west", "east"), progress.ids())
        progress.settled()
        // west2 replaces the zoom 0 features of tile x 0. Tile x 1 failed, so east from zoom 0
        // remains.
        assertEquals(setOf("west2", "east"), progress.ids())
        assertEquals(1, progress.failed)
        support.complete()
    }

    @Test
    fun tileLimitIsValidatedAndEvictionReportsOnlyFeaturesNoOtherTileHolds() = runBlocking {
        // Every tile gives "shared" plus an id built from its own x and y.
        val support = support { tile -> collection(point("shared", 0.0, 0.0), point("tile${tile.x}${tile.y}", 1.0, 1.0)) }
        // A limit of zero or below is rejected.
        listOf(0, -2).forEach { limit -> assertThrows(IllegalArgumentException::class.java) { support.tileLimit = limit } }
        // Zoom 1 over the world gives 4 tiles, so 4 tile ids plus "shared" makes 5.
        assertEquals(5, support.fetch(1)!!.settled().ids().size)
        val removed = mutableListOf<String>()
        support.removed.subscribe { set -> set.mapTo(removed) { it.id } }

        // Cutting the limit to 1 evicts 3 tiles, which reports their 3 ids. "shared" is not
        // reported because the tile still kept holds it.
        support.tileLimit = 1
        assertEquals(3, removed.size)
        assertFalse("shared" in removed)
        support.complete()
    }

    private companion object {
        val T = Instant.fromEpochMilliseconds(1_700_000_000_000)

        /** The data time plus [minutes]. */
        fun at(minutes: Int) = T + kotlin.time.Duration.parse("${minutes}m")

        /**
         * Epoch milliseconds, the unit point writes for validTime.
         */
        val Instant.ms get() = toEpochMilliseconds()
    }
}
