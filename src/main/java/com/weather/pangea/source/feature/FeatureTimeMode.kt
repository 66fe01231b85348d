package com.weather.pangea.source.feature

/**
 * How a feature source relates its features' times to the requested time.
 */
enum class FeatureTimeMode {
    /** The features of the data time closest to the requested time. */
    TIMED,

    /** One data time holds features of several times; of the features sharing an id, the one closest to the data time is kept. */
    MIXED,

    /** The features of every data time valid at the requested time that are themselves valid then. */
    RANGED
}
