package com.weather.pangea.data

import com.weather.pangea.core.Bounds
import com.weather.pangea.core.Point
import com.weather.pangea.core.QuadTree
import com.weather.pangea.geography.GeoPoint
import org.junit.Assert.assertEquals
import org.junit.Test

class FeatureClusterTest {
    // At zoom 0 the world is 256 pixels wide, so on the equator x pixels east of 0° is this feature.
    private fun feature(x: Double) = PointFeature(GeoPoint(x * 360.0 / 256.0, 0.0), mapOf("x" to x))

    @Test
    fun quadTreeFindsItemsInBoundsAfterSplitting() {
        val tree = QuadTree(Bounds(0.0, 100.0, 100.0, 0.0))
        // More items than a node holds, so the tree splits.
        (0 until 100).forEach { tree.add(Point(it.toDouble(), it.toDouble()), it) }
        // This point lies outside the tree's bounds.
        tree.add(Point(200.0, 5.0), "outside")

        // Points on the query edges are included, so both 10 and 20 come back.
        assertEquals((10..20).toList(), tree.retrieve(Bounds(10.0, 20.0, 20.0, 10.0)).sortedBy { it as Int })
        assertEquals(emptyList<Any>(), tree.retrieve(Bounds(150.0, 10.0, 250.0, 0.0)))
    }

    @Test
    fun clustersNearbyPointsAroundTheFirstUnvisitedFeature() {
        val a = feature(0.0)
        val b = feature(4.0)
        val c = feature(50.0)
        val d = feature(53.0)

        // With spread 10 at zoom 0, a and b are 4 px apart and c and d are 3 px apart, while the
        // two pairs are about 46 px apart.
        val groups = FeatureClusterer(spread = 10.0).cluster(listOf(a, b, c, d), 0.0) { false }

        assertEquals(setOf(FeatureGroup(a.geometry, setOf(a, b)), FeatureGroup(c.geometry, setOf(c, d))), groups.toSet())
        // length counts the features in a group.
        assertEquals(listOf(2, 2), groups.map { it.length })
    }

    @Test
    fun laterCloserCenterTakesAFeatureFromAnEarlierOne() {
        val a = feature(0.0)
        val b = feature(8.0)
        // Out of a's reach, so it starts its own cluster and takes b, which is nearer to it.
        val c = feature(11.0)

        val groups = FeatureClusterer(spread = 10.0).cluster(listOf(a, b, c), 0.0) { false }

        // A group takes its first feature's geometry as its center; b is 8 px from a but 3 px from
        // c, so it moves to c.
        assertEquals(listOf(FeatureGroup(a.geometry, setOf(a)), FeatureGroup(c.geometry, setOf(c, b))), groups)
    }
}
