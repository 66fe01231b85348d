package com.weather.mapsdk.exception

/**
 * Thrown when the SDK cannot do what it was asked, e.g. a layer is added before the SDK is signed
 * in or without the keys it needs.
 */
class TWCMapException(message: String) : RuntimeException(message)
