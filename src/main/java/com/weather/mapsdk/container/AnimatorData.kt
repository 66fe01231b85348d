package com.weather.mapsdk.container

/**
 * The frame times an animator was configured with, in epoch milliseconds: the future frames and
 * the observed frames.
 */
data class AnimatorData(
    val future: List<Long>,
    val observed: List<Long>
)
