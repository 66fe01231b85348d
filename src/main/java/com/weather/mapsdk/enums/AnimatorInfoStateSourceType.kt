package com.weather.mapsdk.enums

/**
 * The animator event that produced an [com.weather.mapsdk.container.AnimatorInfo] update.
 * EMPTY marks an update that no single event names, such as a dwell-rate change.
 */
enum class AnimatorInfoStateSourceType {
    ATTACH,
    TIME_CHANGED,
    FRAME_CHANGED,
    LENGTH_CHANGED,
    STARTED,
    STOPPED,
    /**
     * Also the default of AnimatorInfo.stateSourceType.
     */
    EMPTY
}
