package com.weather.mapsdk.enums

/**
 * How much the SDK logs, from quietest to most verbose. A message of one level is logged when the
 * chosen level is that level or a more verbose one.
 */
enum class TWCLogLevel {
    /**
     * isLogEnabled compares by position here, so a new level must sit where its verbosity fits.
     */
    None,
    Error,
    Warning,
    Info,
    Debug
}
