package com.weather.pangea.data

import com.weather.pangea.core.Size
import com.weather.pangea.core.Tile
import com.weather.pangea.geography.TileScheme

/**
 * A [Tile] of data at [time], with the features loaded for it and its load state.
 *
 * Two data tiles are equal when their position, size, time and scheme match, whatever their
 * [data], [state] and [bytes], so a loaded tile finds the entry of the tile that was requested.
 */
class DataTile(
    x: Int,
    y: Int,
    z: Int,
    size: Size,
    val time: DataTime?,
    val tileScheme: TileScheme = TileScheme.WMTS,
    val data: Set<Feature>? = null,
    val state: TileState = TileState.LOADING,
    /** The image of a loaded raster tile. */
    val bytes: ByteArray? = null
) : Tile(x, y, z, size) {

    /**
     * The same tile holding [data], which marks it loaded.
     */
    fun changeData(data: Set<Feature>): DataTile =
        DataTile(x, y, z, size, time, tileScheme, data, TileState.LOADED)

    /**
     * The same tile, with its data, in [state].
     */
    fun changeState(state: TileState): DataTile = DataTile(x, y, z, size, time, tileScheme, data, state, bytes)

    /**
     * The tile at the lower [zoom] that covers this one, with no data yet.
     */
    fun findAncestor(zoom: Int): DataTile {
        // Equal zoom gives back this tile's own position without data.
        require(zoom in 0..z) { "Zoom, $zoom, must be within [0, $z]" }
        // Each level up halves the column and row: tile (5, 3) at zoom 3 becomes (1, 0) at zoom 1.
        val shift = z - zoom
        return DataTile(x shr shift, y shr shift, zoom, size, time, tileScheme)
    }

    override fun equals(other: Any?): Boolean =
        super.equals(other) && other is DataTile && time == other.time && tileScheme == other.tileScheme

    /**
     * Like equals, this leaves out data, state and bytes, so a tile keeps its hash through
     * loading. A null time hashes to 0.
     */
    override fun hashCode(): Int = (super.hashCode() * 31 + time.hashCode()) * 31 + tileScheme.hashCode()

    override fun toString(): String = "DataTile($x, $y, $z, ${size.width.toInt()}, $time, $tileScheme, $state)"
}
