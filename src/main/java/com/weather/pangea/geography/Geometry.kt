package com.weather.pangea.geography

/**
 * A shape on the globe, in degrees of longitude and latitude.
 */
interface Geometry {
    /**
     * The smallest box holding the whole shape.
     */
    val bounds: GeoBounds
}
