package com.weather.mapsdk.layers

/**
 * How far back and ahead a layer's loop reaches, and the least time between two of its frames.
 */
data class TWCLooping(
    val observedMinutes: Int,
    val predictedMinutes: Int,
    val observedStepSizeSeconds: Int,
    val predictedStepSizeSeconds: Int
)
