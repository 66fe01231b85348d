/*
 * Pairs one geometry with a property map and a few per-feature settings, with one subclass for
 * each geometry kind. The constructor copies the settings out of a FeatureOptions into read-only
 * fields. Equality checks the concrete class, id, geometry, properties and each copied setting,
 * while hashing uses only the id and time.
 */
package com.weather.pangea.data

import com.weather.pangea.core.nextId
import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.geography.GeoLine
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.geography.GeoPolygon
import com.weather.pangea.geography.Geometry
import com.weather.pangea.geography.MultiGeoLine
import com.weather.pangea.geography.MultiGeoPoint
import com.weather.pangea.geography.MultiGeoPolygon
import kotlinx.datetime.Instant

/**
 * A [geometry] with its [properties], such as one feature of a GeoJSON feature collection.
 *
 * Features are values: two features are equal when their kind, geometry, properties and options
 * match. A feature made without an id gets a new unique one, so it equals only itself.
 */
sealed class Feature(
    val properties: Map<String, Any?>,
    options: FeatureOptions
) {
    abstract val geometry: Geometry

    /**
     * The id is read once at construction; when the options carry none, one is taken from nextId,
     * so two features made from the same id-less options get different ids.
     */
    val id: String = options.id ?: nextId("feature")
    val expires: Instant? = options.expires
    val time: DataTime? = options.time
    val weight: Double = options.weight
    val levelOfDetail: Double? = options.levelOfDetail

    /**
     * The bounds of the [geometry].
     */
    val bounds: GeoBounds get() = geometry.bounds

    /**
     * Comparing javaClass keeps, for example, a PointFeature from ever equalling a
     * MultiPointFeature, even though both inherit this method.
     */
    override fun equals(other: Any?): Boolean =
        this === other || other is Feature && other.javaClass == javaClass && id == other.id &&
            geometry == other.geometry && properties == other.properties && expires == other.expires &&
            time == other.time && weight.equals(other.weight) && levelOfDetail == other.levelOfDetail

    /**
     * Only the id and time go into the hash, and equals compares both, so equal features always
     * hash alike; features differing only in geometry or properties collide.
     */
    override fun hashCode(): Int = id.hashCode() * 31 + time.hashCode()

    override fun toString(): String = "${javaClass.simpleName}(id=$id, geometry=$geometry, properties=$properties)"
}

/**
 * Each subclass only narrows geometry to one type; ids, options and equality all come from
 * Feature.
 */
class PointFeature(
    override val geometry: GeoPoint,
    properties: Map<String, Any?>,
    options: FeatureOptions = FeatureOptions()
) : Feature(properties, options)

class MultiPointFeature(
    override val geometry: MultiGeoPoint,
    properties: Map<String, Any?>,
    options: FeatureOptions = FeatureOptions()
) : Feature(properties, options)

class LineFeature(
    override val geometry: GeoLine,
    properties: Map<String, Any?>,
    options: FeatureOptions = FeatureOptions()
) : Feature(properties, options)

class MultiLineFeature(
    override val geometry: MultiGeoLine,
    properties: Map<String, Any?>,
    options: FeatureOptions = FeatureOptions()
) : Feature(properties, options)

class PolygonFeature(
    override val geometry: GeoPolygon,
    properties: Map<String, Any?>,
    options: FeatureOptions = FeatureOptions()
) : Feature(properties, options)

class MultiPolygonFeature(
    override val geometry: MultiGeoPolygon,
    properties: Map<String, Any?>,
    options: FeatureOptions = FeatureOptions()
) : Feature(properties, options)
