/*
 * Parses a GeoJSON FeatureCollection from a stream into a set of features. The top-level object is
 * read member by member. The features array is materialized one feature at a time into maps, and
 * each feature's geometry is checked and converted into the matching geography type. A caller
 * callback can edit each feature's options or reject the feature. Structural errors raise
 * JsonException, which the public entry point turns into a failed Result, as it does with IO
 * errors.
 */
package com.weather.pangea.data

import com.weather.pangea.core.DoubleRange
import com.weather.pangea.core.InputStream
import com.weather.pangea.geography.GeoLine
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.geography.GeoPolygon
import com.weather.pangea.geography.MultiGeoLine
import com.weather.pangea.geography.MultiGeoPoint
import com.weather.pangea.geography.MultiGeoPolygon
import java.io.IOException
import java.util.concurrent.CancellationException

// Accepts every feature without changing its options.
private val defaultAddOptions: FeatureOptions.(
    Map<String, JsonPrimitive>, Map<String, JsonPrimitive>,
) -> Boolean =
    { _, _ -> true }

// Valid latitudes in degrees.
private val LATITUDE_RANGE = DoubleRange(-90.0, 90.0)

/**
 * Cancellation exceptions, and any exception type other than the two caught here, propagate to the
 * caller.
 */
public fun parseGeoJson(
    json: InputStream,
    isCancelled: () -> Boolean = { false },
    addOptions: (
        options: FeatureOptions,
        raw: Map<String, JsonPrimitive>,
        properties: Map<String, JsonPrimitive>,
    ) -> Boolean = defaultAddOptions,
): Result<Set<Feature>> =
    try {
        parseGeoJson(json.streamingParseJsonObject(), isCancelled, addOptions)
    } catch (e: JsonException) {
        Result.failure(e)
    } catch (e: IOException) {
        Result.failure(e)
    }

private fun parseGeoJson(
    jsonObject: JsonStreamingObject,
    isCanceled: () -> Boolean,
    addOptions: (FeatureOptions, Map<String, JsonPrimitive>, Map<String, JsonPrimitive>) -> Boolean,
): Result<Set<Feature>> {
    // Members may come in any order, so both required members are checked only after the whole
    // object is read; a repeated features member replaces the earlier set.
    var missingType = true
    var features: Set<Feature>? = null
    jsonObject.forEach { (name, element) ->
        when (name) {
            "type" -> {
                // The type must be exactly the string FeatureCollection, so a lone Feature or
                // geometry object at the top level is rejected.
                if (element !is JsonString || element.value != "FeatureCollection") {
                    throw JsonException("Invalid GeoJSON, invalid type for the collection: $element")
                } else {
                    missingType = false
                }
            }
            "features" -> features = element.parseFeatures(isCanceled, addOptions)
            else -> element.skip()
        }
    }

    if (missingType) throw JsonException("Invalid GeoJSON, type parameter is missing for the collection")
    else if (features == null) throw JsonException("Invalid GeoJSON, feature collection did not have features property")
    // The non-null assertion cannot fail here, because a null set already threw above.
    return Result.success(features!!)
}

private fun JsonStreamingElement.parseFeatures(
    isCanceled: () -> Boolean,
    addOptions: (FeatureOptions, Map<String, JsonPrimitive>, Map<String, JsonPrimitive>) -> Boolean,
): Set<Feature> {
    // Each feature is materialized into plain maps and lists. The unchecked cast assumes string
    // keys, and value types are checked later by the field accessors.
    @Suppress("UNCHECKED_CAST")
    return (this as? JsonStreamingArray)?.map { element ->
        if (isCanceled()) {
            throw CancellationException("Cancelled while parsing features")
        }
        // Features for which toFeature returns null are dropped, and equal features collapse in
        // the hash set.
        val rawFeature = element.toPrimitive()
        if (rawFeature !is Map<*, *>) {
            throw JsonException("Invalid GeoJSON, feature was not an object: $rawFeature")
        } else (rawFeature as Map<String, JsonPrimitive>).toFeature(addOptions)
    }?.filterNotNull()?.toHashSet() ?: throw JsonException("Invalid GeoJSON, invalid features for the collection")
}

/**
 * Separates a missing key, an explicit null and a non-string value into distinct errors;
 * geometryType and coordinatesOf follow the same pattern.
 */
private fun Map<String, JsonPrimitive>.featureType(): String {
    if (!containsKey("type")) {
        throw JsonException("Field, type, not found")
    } else {
        val json = this["type"]
        return if (json == null) {
            throw JsonException("Field, type, is null")
        } else (json as? String) ?: throw JsonException("Field, type is not of type, String: $json")
    }
}

/**
 * An absent properties member yields null, which callers turn into an empty map; any non-object
 * value throws.
 */
private fun Map<String, JsonPrimitive>.propertiesOf(): Map<String, JsonPrimitive>? =
    this["properties"]?.let { json ->
        (json as? JsonObject) ?: throw JsonException("Field, properties is not of type, Map:  $json")
    }

/**
 * An absent geometry yields null, which makes toFeature drop that feature without an error.
 */
private fun Map<String, JsonPrimitive>.geometryOf(): Map<String, JsonPrimitive>? =
    this["geometry"]?.let { json ->
        (json as? JsonObject) ?: throw JsonException("Field, geometry is not of type, Map:  $json")
    }

/**
 * Only string ids are accepted; a numeric id such as 5 throws.
 */
private fun Map<String, JsonPrimitive>.idOf(): String? =
    this["id"]?.let { json -> (json as? String) ?: throw JsonException("Field, id is not of type, String:  $json") }

/**
 * The id is assigned before addOptions runs, so the callback sees it and may change it. A false
 * return makes takeIf yield null and drops the feature, as a missing geometry does. The callback
 * gets the whole raw feature map plus its properties, or an empty map when there are none.
 */
private fun Map<String, JsonPrimitive>.toFeature(
    addOptions: (FeatureOptions, Map<String, JsonPrimitive>, Map<String, JsonPrimitive>) -> Boolean,
): Feature? =
    if (featureType() != "Feature") {
        throw JsonException("Feature type, ${featureType()}, was not Feature")
    } else {
        geometryOf()?.let { geometry ->
            val options = FeatureOptions().takeIf { options ->
                idOf()?.let { id -> options.id = id }
                addOptions(options, this, propertiesOf().orEmpty())
            }
            options?.createFeature(geometry, propertiesOf().orEmpty())
        }
    }

private fun Map<String, JsonPrimitive>.geometryType(): String {
    if (!containsKey("type")) {
        throw JsonException("Field, type, not found")
    } else {
        val json = this["type"]
        return if (json == null) {
            throw JsonException("Field, type, is null")
        } else (json as? String) ?: throw JsonException("Field, type is not of type, String: $json")
    }
}

private fun Map<String, JsonPrimitive>.coordinatesOf(): JsonPrimitive? {
    if (!containsKey("coordinates")) {
        throw JsonException("Field, coordinates, not found")
    } else {
        val json = this["coordinates"]
        return if (json == null) {
            throw JsonException("Field, coordinates, is null")
        } else json
    }
}

/**
 * Dispatches on the geometry type name, and other names such as GeometryCollection throw. Each
 * branch hands the same options and properties to the feature.
 */
private fun FeatureOptions.createFeature(
    geometry: Map<String, JsonPrimitive>,
    properties: Map<String, JsonPrimitive>,
): Feature =
    when (geometry.geometryType()) {
        "MultiPolygon" ->
            MultiPolygonFeature(geometry.coordinatesOf().toMultiGeoPolygon(), properties, this)
        "MultiPoint" ->
            MultiPointFeature(geometry.coordinatesOf().toMultiPoint(), properties, this)
        "MultiLineString" ->
            MultiLineFeature(geometry.coordinatesOf().toMultiGeoLine(), properties, this)
        "Point" ->
            PointFeature(geometry.coordinatesOf().toGeoPoint(), properties, this)
        "Polygon" ->
            PolygonFeature(geometry.coordinatesOf().toGeoPolygon(), properties, this)
        "LineString" ->
            LineFeature(geometry.coordinatesOf().toGeoLine(), properties, this)
        else ->
            throw JsonException("Unknown geometry type, ${geometry.geometryType()}")
    }

/**
 * A position must hold exactly two numbers, longitude then latitude, so a third altitude value
 * throws. Only latitude is range-checked here: [10, 95] throws on its latitude, while longitude
 * gets no check before GeoPoint is built.
 */
private fun JsonPrimitive?.toGeoPoint(): GeoPoint =
    when (this) {
        null -> throw JsonException("Point is null")
        !is List<*> -> throw JsonException("Point is not an array, $this")
        else -> {
            if (size != 2) {
                throw JsonException("Point has wrong number of values: ${this.size}")
            }
            val lon = when (this[0]) {
                is Number -> (this[0] as Number).toDouble()
                else -> throw JsonException("Longitude was not a number: ${this[0]}")
            }

            val lat = when (this[1]) {
                is Number -> (this[1] as Number).toDouble()
                else -> throw JsonException("Latitude was not a number: ${this[1]}")
            }

            if (lat !in LATITUDE_RANGE) {
                throw JsonException("Latitude is invalid, $lat")
            }
            GeoPoint(lon, lat)
        }
    }

/**
 * Requires a non-empty array, and each element goes through toGeoPoint.
 */
private fun JsonPrimitive?.toPoints(): List<GeoPoint> =
    when (this) {
        is List<*> ->
            if (isEmpty()) throw JsonException("Must contain at least one point")
            else map { coordinate -> coordinate.toGeoPoint() }
        else -> throw JsonException("Points are not an array: $this")
    }

private fun JsonPrimitive?.toMultiPoint(): MultiGeoPoint = MultiGeoPoint(toPoints())

/**
 * A line needs at least two positions, so [[0, 0]] passes toPoints but fails here.
 */
private fun JsonPrimitive?.toGeoLine(): GeoLine =
    when (this) {
        null -> throw JsonException("Line is null")
        else ->
            toPoints().also { points ->
                if (points.size < 2) {
                    throw JsonException("LineString did not contain at least two points")
                }
            }.run(::GeoLine)
    }

/**
 * Shared by multi-lines and polygon rings; an empty array throws before any line is read.
 */
private fun JsonPrimitive?.toLines(): List<GeoLine> =
    when (this) {
        is List<*> ->
            if (isEmpty()) throw JsonException("Must contain at least one line")
            else map { line -> line.toGeoLine() }
        else -> throw JsonException("Lines are not an array: $this")
    }

private fun JsonPrimitive?.toMultiGeoLine(): MultiGeoLine = MultiGeoLine(toLines())

/**
 * Each ring is first read as a line, then must have at least four positions and pass isClosed. A
 * triangle written as three positions therefore fails the count check.
 */
private fun JsonPrimitive?.toGeoPolygon(): GeoPolygon =
    when (this) {
        null -> throw JsonException("Polygon is null")
        else ->
            toLines().also { rings ->
                rings.forEach { ring ->
                    if (ring.points.size < 4) {
                        throw JsonException("Polygon ring does not contain 4 points: $ring")
                    }

                    if (!ring.isClosed()) {
                        throw JsonException("Polygon ring is not closed: $ring")
                    }
                }
            }.run(::GeoPolygon)
    }

/**
 * Requires at least one polygon, and each one is validated as above before wrapping.
 */
private fun JsonPrimitive?.toMultiGeoPolygon(): MultiGeoPolygon =
    when (this) {
        is List<*> ->
            if (isEmpty()) throw JsonException("Must contain at least one Polygon: $this")
            else map { poly -> poly.toGeoPolygon() }
        else -> throw JsonException("Polygons are not an array: $this")
    }.run(::MultiGeoPolygon)
