package com.weather.mapsdk.container

import com.weather.mapsdk.enums.AnimatorInfoStateSourceType

/**
 * The state of a layer's animation as the app shows it.
 *
 * @param time the current animator time, formatted for display
 * @param timeMillis the current animator time in epoch milliseconds
 * @param frameNumber the shown frame, not counting the frames of the gap between observed and
 * future frames
 * @param frameCount the number of shown frames
 * @param progress how far the playhead is through the loop, from 0 to 1
 * @param isPlaying whether the animator is playing
 * @param dwellRate how long the last frame is held, in milliseconds
 * @param stateSourceType the animator event behind the latest change
 */
data class AnimatorInfo(
    val time: String = "",
    val timeMillis: Long = 0L,
    val frameNumber: Int = 0,
    val frameCount: Int = 0,
    val progress: Float = 0f,
    val isPlaying: Boolean = false,
    val dwellRate: Long = 0L,
    val stateSourceType: AnimatorInfoStateSourceType = AnimatorInfoStateSourceType.EMPTY
)
