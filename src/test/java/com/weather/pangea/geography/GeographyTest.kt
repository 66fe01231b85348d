/*
 * Tests GeoBounds containment, intersection, centering and normalization, including boxes that
 * cross the antimeridian. It also covers bounds built from points or from four edges, and the
 * bounds and antimeridian adjustment of lines, polygons and their multi forms. The box helper
 * fixes latitude from 0 to 5, so only longitudes vary between cases.
 */
package com.weather.pangea.geography

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class GeographyTest {
    private fun box(west: Double, east: Double) = GeoBounds(west, 0.0, east, 5.0)

    @Test
    fun boundsContainIntersectNormalizeAndCenter() {
        val bounds = GeoBounds(west = -10.0, south = -5.0, east = 10.0, north = 5.0)
        // Edges count as inside.
        assertTrue(bounds.contains(GeoPoint(10.0, 5.0), false))
        assertFalse(bounds.contains(GeoPoint(11.0, 0.0), false))
        // Boxes that meet only at the corner (10, 5) still intersect.
        assertTrue(bounds.intersects(GeoBounds(10.0, 5.0, 20.0, 6.0)))
        // The other box starts at latitude 6, north of this box's northern edge at 5.
        assertFalse(bounds.intersects(GeoBounds(-20.0, 6.0, 20.0, 7.0)))
        assertEquals(GeoPoint(0.0, 0.0), bounds.center)
        // Bounds already inside [-180, 180] are returned as the same instance.
        assertSame(bounds, bounds.normalized())
        // 190 to 200 lies wholly past 180, so both edges move back by 360.
        assertEquals(box(-170.0, -160.0), box(190.0, 200.0).normalized())
    }

    @Test
    fun boundsFromPoints() {
        val points = listOf(GeoPoint(170.0, 5.0), GeoPoint(-170.0, 0.0), GeoPoint(175.0, 1.0))
        // With normalize, -170 is read as 190 and the box becomes the 20 degree span 170 to 190.
        // Without it, the plain minimum and maximum give -170 to 175.
        assertEquals(box(170.0, 190.0), geoBoundsFromPoints(points, normalize = true))
        assertEquals(box(-170.0, 175.0), geoBoundsFromPoints(points, normalize = false))
        // The arguments are west, south, east, north. Here west is greater than east, so east is
        // moved to -170 + 360 = 190.
        assertEquals(box(170.0, 190.0), normalizedGeoBoundsFrom(170.0, 0.0, -170.0, 5.0))
    }

    @Test
    fun shapesGiveBoundsAndAdjustForAntimeridian() {
        val line = GeoLine(listOf(GeoPoint(170.0, 0.0), GeoPoint(-170.0, 5.0)))
        val ring = GeoLine(listOf(GeoPoint(170.0, 0.0), GeoPoint(-170.0, 0.0), GeoPoint(-170.0, 5.0), GeoPoint(170.0, 0.0)))
        val polygon = GeoPolygon(listOf(ring))
        val adjusted = polygon.adjustedForAntimeridian()
        // A line's plain bounds take the minimum and maximum longitudes, so this short hop across
        // 180 spans -170 to 170.
        assertEquals(box(-170.0, 170.0), line.bounds)
        assertEquals(listOf(GeoPoint(170.0, 0.0), GeoPoint(190.0, 5.0)), line.adjustedForAntimeridian().points)
        // Both -170 points become 190, keeping every step of the ring shorter than 180 degrees.
        assertEquals(listOf(170.0, 190.0, 190.0, 170.0), adjusted.lines.single().points.map { it.longitude })
        assertEquals(box(170.0, 190.0), adjusted.bounds)
        assertEquals(box(-170.0, 170.0), MultiGeoPolygon(listOf(polygon)).bounds)
        assertEquals(MultiGeoPolygon(listOf(adjusted)), MultiGeoPolygon(listOf(polygon)).adjustedForAntimeridian())
        assertEquals(MultiGeoLine(listOf(line.adjustedForAntimeridian())), MultiGeoLine(listOf(line)).adjustedForAntimeridian())
        assertEquals(box(1.0, 3.0), MultiGeoPoint(listOf(GeoPoint(3.0, 0.0), GeoPoint(1.0, 5.0))).bounds)
        // Replacing the closing point with the second point leaves the ring ending at (-170, 0)
        // instead of its start, so GeoPolygon rejects it.
        assertThrows(IllegalArgumentException::class.java) { GeoPolygon(listOf(GeoLine(ring.points.dropLast(1) + ring.points[1]))) }
    }

    @Test
    fun boundsAcrossTheAntimeridian() {
        val wrapped = box(170.0, 190.0)
        val point = GeoPoint(-175.0, 1.0)
        // With normalization, -175 is read as 185, which lies within 170 to 190.
        assertTrue(wrapped.contains(point, normalizeLongitude = true))
        assertFalse(wrapped.contains(point, normalizeLongitude = false))
        assertFalse(wrapped.contains(GeoPoint(0.0, 1.0), true))
        // 180 and -180 are the same meridian.
        assertTrue(box(-180.0, -175.0).contains(GeoPoint(180.0, 1.0), true))
        // With adjustToCenter, the other box is shifted to 182 to 184 and overlaps. Without it,
        // -178 to -176 never meets 170 to 190.
        assertTrue(wrapped.intersects(box(-178.0, -176.0), adjustToCenter = true))
        assertFalse(wrapped.intersects(box(-178.0, -176.0)))
        // A full turn covers every longitude.
        assertTrue(box(-200.0, 170.0).contains(GeoPoint(175.0, 1.0), true))
        assertEquals(box(-180.0, 180.0), box(-200.0, 170.0).normalized())
        // A wrapped box keeps its wider part inside [-180, 180].
        assertEquals(wrapped, box(-190.0, -170.0).normalized())
        // 80 degrees lie inside the range and only 20 outside, so the box is left as it is.
        assertEquals(box(-200.0, -100.0), box(-200.0, -100.0).normalized())
        // 175 to -100 crosses the antimeridian and becomes 175 to 260. Only 5 of those degrees lie
        // inside the range against 80 beyond it, so the box shifts by -360 to -185 to -100.
        assertEquals(box(-185.0, -100.0), normalizedGeoBoundsFrom(175.0, 0.0, -100.0, 5.0))
    }
}
