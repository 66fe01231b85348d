package com.weather.pangea.data

/**
 * The load state of a [DataTile].
 */
enum class TileState {
    /** Requested, with no result yet. */
    LOADING,

    /** Its data arrived; an empty set also counts. */
    LOADED,

    /** Its data could not be loaded. */
    FAILED
}
