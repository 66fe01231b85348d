package com.weather.pangea.source

import com.weather.pangea.data.DataTile
import com.weather.pangea.data.TileState

/**
 * Collects the tiles of one raster fetch, in request order, into the fetch's result.
 */
internal interface TileResultBuilder {
    /** A requested tile that was already loaded. */
    fun add(tile: DataTile)

    /** A requested tile that is still loading, and what may stand in for it meanwhile. */
    fun addPlaceholder(tile: DataTile, placeholder: DataTile?)

    /** A tile that finished loading after the fetch started. */
    fun addFetched(requested: DataTile, loaded: DataTile)

    /** The result: one entry per requested tile (null while nothing is loaded), or none when preloading. */
    fun build(): List<DataTile?>
}

/**
 * Preloading only fills the cache, so its result stays empty.
 */
internal class PreloadTileResultBuilder : TileResultBuilder {
    /**
     * Preloading only fills the cache, so tiles handed to this builder are ignored.
     */
    override fun add(tile: DataTile) {}

    override fun addPlaceholder(tile: DataTile, placeholder: DataTile?) {}

    override fun addFetched(requested: DataTile, loaded: DataTile) {}

    override fun build(): List<DataTile?> = emptyList()
}

/**
 * Keeps a slot per requested tile; a slot is empty until its tile loads. A failed tile leaves its
 * slot as it was.
 */
internal open class NonBlendingTileResultBuilder(size: Int) : TileResultBuilder {
    /**
     * [requested] and [slots] grow together, so index i of one matches index i of the other.
     */
    private val requested = ArrayList<DataTile>(size)
    private val slots = ArrayList<DataTile?>(size)

    override fun add(tile: DataTile) {
        requested += tile
        slots += tile
    }

    override fun addPlaceholder(tile: DataTile, placeholder: DataTile?) {
        requested += tile
        // The base builder never shows placeholders, so a loading tile's slot starts as null.
        slots += placeholderFor(placeholder)
    }

    protected open fun placeholderFor(placeholder: DataTile?): DataTile? = null

    override fun addFetched(requested: DataTile, loaded: DataTile) {
        // A FAILED tile leaves its slot as it was: null, or its placeholder when blending.
        if (loaded.state != TileState.LOADED) return
        // Every index is checked, so a tile requested twice fills both of its slots.
        this.requested.forEachIndexed { index, tile ->
            if (tile == requested) slots[index] = loaded
        }
    }

    /**
     * Returns a copy, so later arrivals do not change a result that was already handed out.
     */
    override fun build(): List<DataTile?> = slots.toList()
}

/**
 * Like [NonBlendingTileResultBuilder], but a loading tile's slot shows its placeholder (a loaded
 * tile of a lower zoom) until the tile itself arrives.
 */
internal class BlendingTileResultBuilder(size: Int) : NonBlendingTileResultBuilder(size) {
    override fun placeholderFor(placeholder: DataTile?): DataTile? = placeholder
}
