/*
 * Checks that parseGeoJson turns a GeoJSON FeatureCollection stream into typed feature objects.
 * Parse and validation errors come back as a failed Result holding a JsonException, while
 * cancellation is thrown instead of returned. The collection helper wraps one geometry in a
 * single-feature collection, so each bad geometry can be tested on its own. The addOptions hook is
 * also covered: it receives the options, the feature's raw map and its properties, and its Boolean
 * result decides whether the feature is kept.
 */
package com.weather.pangea.data

import com.weather.pangea.geography.GeoLine
import com.weather.pangea.geography.GeoPoint
import java.util.concurrent.CancellationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GeoJsonTest {
    private fun parse(json: String) = parseGeoJson(json.byteInputStream())

    /**
     * Builds a collection of one feature whose geometry is the given JSON text, inserted verbatim.
     */
    private fun collection(geometry: String) =
        """{"type":"FeatureCollection","features":[{"type":"Feature","geometry":$geometry}]}"""

    @Test
    fun parsesEveryGeometryAndSkipsFeaturesWithoutOne() {
        val ring = "[[0,0],[1,0],[1,1],[0,0]]"
        // The collection's "type" comes last and a LineString lists "coordinates" before "type",
        // so key order must not matter. Of the eight features, the last two have a null or absent
        // geometry, so six should come back.
        val json = """{"bbox":[0,0,1,1],"features":[
            {"type":"Feature","id":"p","geometry":{"type":"Point","coordinates":[-80.5,25]},
             "properties":{"name":"a\u00e9\n","n":3,"big":3000000000,"w":1.5,"ok":true,"none":null,"l":[1,{"k":false}]}},
            {"type":"Feature","geometry":{"type":"MultiPoint","coordinates":[[1,2],[3,4]]}},
            {"type":"Feature","geometry":{"coordinates":[[1,2],[3,4]],"type":"LineString"}},
            {"type":"Feature","geometry":{"type":"MultiLineString","coordinates":[[[1,2],[3,4]]]}},
            {"type":"Feature","geometry":{"type":"Polygon","coordinates":[$ring]}},
            {"type":"Feature","geometry":{"type":"MultiPolygon","coordinates":[[$ring]]}},
            {"type":"Feature","geometry":null},
            {"type":"Feature","properties":{"drop":true}}
        ],"type":"FeatureCollection"}"""

        val features = parse(json).getOrThrow()

        // The names are sorted because the test does not rely on the order of the returned
        // features.
        assertEquals(
            listOf("LineFeature", "MultiLineFeature", "MultiPointFeature", "MultiPolygonFeature", "PointFeature", "PolygonFeature"),
            features.map { it.javaClass.simpleName }.sorted()
        )
        val point = features.filterIsInstance<PointFeature>().single()
        assertEquals("p", point.id)
        assertEquals(GeoPoint(-80.5, 25.0), point.geometry)
        assertEquals(
            mapOf("name" to "aé\n", "n" to 3, "big" to 3000000000L, "w" to 1.5, "ok" to true, "none" to null, "l" to listOf(1, mapOf("k" to false))),
            point.properties
        )
        assertEquals(GeoLine(listOf(GeoPoint(1.0, 2.0), GeoPoint(3.0, 4.0))), features.filterIsInstance<LineFeature>().single().geometry)
    }

    @Test
    fun addOptionsSetsOptionsAndDropsFeatures() {
        val json = """{"type":"FeatureCollection","features":[
            {"type":"Feature","geometry":{"type":"Point","coordinates":[1,2]},"properties":{"keep":true}},
            {"type":"Feature","geometry":{"type":"Point","coordinates":[3,4]},"properties":{"keep":false}}]}"""

        // The hook sets the id from the raw geometry map ("Point") and a weight of 2.0, then keeps
        // only features whose "keep" property is true, so the second point is dropped.
        val features = parseGeoJson(json.byteInputStream(), addOptions = { options, raw, properties ->
            options.id = (raw["geometry"] as Map<*, *>)["type"] as String
            options.weight = 2.0
            properties["keep"] == true
        }).getOrThrow()

        val feature = features.single()
        assertEquals(listOf("Point", 2.0, GeoPoint(1.0, 2.0)), listOf(feature.id, feature.weight, feature.geometry))
    }

    @Test
    fun reportsInvalidGeoJsonAsFailure() {
        // Each input is paired with a piece of text that the JsonException message must contain.
        mapOf(
            """{"features":[]}""" to "type parameter is missing",
            """{"type":"FeatureCollection"}""" to "did not have features property",
            """{"type":"Topology","features":[]}""" to "invalid type for the collection",
            collection("""{"type":"Point","coordinates":[0,91]}""") to "Latitude is invalid",
            collection("""{"type":"Polygon","coordinates":[[[0,0],[1,0],[1,1],[0,1]]]}""") to "ring is not closed",
            collection("""{"type":"Polygon","coordinates":[[[0,0],[1,0],[0,0]]]}""") to "does not contain 4 points",
            collection("""{"type":"LineString","coordinates":[[0,0]]}""") to "at least two points",
            collection("""{"type":"Circle","coordinates":[0,0]}""") to "Unknown geometry type, Circle",
            collection("""{"type":"Point"}""") to "coordinates, not found",
            """{"type":"FeatureCollection","features":[{"type":"Feature",]}""" to "Expected '\"' but found ']'",
            """[]""" to "did not start with an object",
        ).forEach { (json, message) ->
            val error = parse(json).exceptionOrNull()
            // Messages are matched as substrings, and a failure of any type other than
            // JsonException fails the check.
            assertTrue("$json gave $error", error is JsonException && message in error.message!!)
        }
    }

    /**
     * An isCancelled check that always answers true must make the call throw CancellationException
     * rather than return it inside the Result.
     */
    @Test(expected = CancellationException::class)
    fun cancellationIsThrownNotReturned() {
        parseGeoJson(collection("""{"type":"Point","coordinates":[0,0]}""").byteInputStream(), isCancelled = { true })
    }
}
