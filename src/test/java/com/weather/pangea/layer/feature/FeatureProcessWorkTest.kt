/*
 * Tests FeatureProcessWork.processFeatures, which filters a feature set, sorts it and clusters
 * nearby points. It returns the features left standing and the groups that were formed. The work
 * helper runs at zoom 0, sorts by the "x" property and clusters with FeatureClusterer(10.0).
 * Groups with fewer points than minimumPoints are dissolved back into plain features.
 */
package com.weather.pangea.layer.feature

import com.weather.pangea.data.Feature
import com.weather.pangea.data.FeatureClusterer
import com.weather.pangea.data.FeatureGroup
import com.weather.pangea.data.LineFeature
import com.weather.pangea.data.PointFeature
import com.weather.pangea.geography.GeoLine
import com.weather.pangea.geography.GeoPoint
import org.junit.Assert.assertEquals
import org.junit.Test

class FeatureProcessWorkTest {
    // At zoom 0 the world is 256 pixels wide, so this point lies x pixels east of 0° on the equator.
    private fun point(x: Double) = PointFeature(GeoPoint(x * 360.0 / 256.0, 0.0), mapOf("x" to x))

    /**
     * The comparator orders by the "x" property, so the returned features follow x, and the line's
     * -1.0 puts it first.
     */
    private fun work(features: Set<Feature>, minimumPoints: Int, filterer: FeatureFilterer? = null) = FeatureProcessWork(
        features, 0.0, filterer, compareBy { it.properties["x"] as Double }, null, FeatureClusterer(10.0), minimumPoints
    )

    @Test
    fun filtersSortsAndClusters() {
        val a = point(0.0)
        val b = point(4.0)
        val far = point(100.0)
        val dropped = point(200.0)
        val line = LineFeature(GeoLine(listOf(GeoPoint(0.0, 0.0), GeoPoint(1.0, 1.0))), mapOf("x" to -1.0))

        // The filterer removes dropped. a and b are 4 pixels apart, within the clusterer's 10,
        // while far is 96 pixels from b.
        val (features, clusters) = work(setOf(far, dropped, b, a, line), 2) { list -> list - dropped }.processFeatures()

        // Points near each other become one cluster; the lone point and the line stay features.
        assertEquals(setOf(FeatureGroup(a.geometry, setOf(a, b))), clusters)
        // Lone points and non-point features stay features, in x order.
        assertEquals(listOf(line, far), features)
    }

    @Test
    fun groupsBelowTheMinimumPointsAreDissolvedIntoFeatures() {
        val a = point(0.0)
        val b = point(4.0)
        val c = point(6.0)

        // All three points fall within 6 pixels of one another, but a group of three is below the
        // minimum of 4, so its points come back as features in x order.
        val (below, noClusters) = work(setOf(c, b, a), 4).processFeatures()
        assertEquals(listOf(a, b, c), below)
        assertEquals(emptySet<FeatureGroup>(), noClusters)

        val (none, clusters) = work(setOf(c, b, a), 3).processFeatures()
        assertEquals(emptyList<Feature>(), none)
        // With a minimum of 3 the group stands, and it takes a's geometry.
        assertEquals(setOf(FeatureGroup(a.geometry, setOf(a, b, c))), clusters)
    }
}
