/*
 * Holds features grouped around an origin, with a weight. Equality covers origin, features and
 * weight, while the hash uses only origin and weight, and the bounds are computed lazily once.
 */
package com.weather.pangea.data

import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.geography.geoBoundsFromPoints

/**
 * Group of [Feature]s.
 *
 * @param origin the [GeoPoint] from where the [features] are grouped
 * @param features the [Feature]s
 * @param weight the weight of the group
 */
public class FeatureGroup(
    public val origin: GeoPoint,
    public val features: Set<Feature>,
    private val weight: Double = 0.0,
) {

    /**
     * Number of [features]
     */
    public val length: Int
        get() = features.size

    /**
     * Null for an empty group; otherwise built from the north-east and south-west corners of every
     * feature's bounds.
     */
    private val bounds: GeoBounds? by lazy {
        if (features.isEmpty()) null
        else {
            val locations = mutableListOf<GeoPoint>()
            features.forEach { feature ->
                val bounds = feature.bounds
                locations.add(bounds.northEast)
                locations.add(bounds.southWest)
            }
            geoBoundsFromPoints(locations, false)
        }
    }

    /**
     * Features are left out of the hash, and groups that are equal always share origin and weight,
     * so equal groups hash alike.
     */
    override fun hashCode(): Int {
        var result = origin.hashCode()
        result = 31 * result + weight.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FeatureGroup) return false

        if (origin != other.origin) return false
        if (features != other.features) return false
        if (!weight.equals(other.weight)) return false

        return true
    }

    override fun toString(): String {
        return "FeatureGroup(origin=$origin, features=$features, weight=$weight)"
    }
}
