package com.weather.pangea.geography

/**
 * How the rows of a tile grid are counted.
 */
enum class TileScheme {
    /** Rows are counted from the bottom (south) of the grid. */
    TMS,

    /** Rows are counted from the top (north) of the grid. */
    WMTS
}
