/*
 * Turns a tileset into a raster fetch for the map tiles currently in view, and reports results,
 * loading state and failures. fetch gets the covering tiles across the tileset's zoom range, flips
 * row numbers for TMS grids, and passes the tiles to the source. Progress updates from the source
 * then drive isLoading, the callback and the failure listener. While inactive, or when the tileset
 * is null, no fetch runs: progress is dropped and loading is false. activate and changeBlend
 * re-run fetch with the stored tileset.
 */
package com.weather.pangea.mapbox.raster

import com.weather.pangea.core.Activatable
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event
import com.weather.pangea.data.DataTile
import com.weather.pangea.geography.TileScheme
import com.weather.pangea.mapbox.AbstractMapboxViewport
import com.weather.pangea.source.FetchProgress
import com.weather.pangea.source.Tileset
import com.weather.pangea.source.raster.RasterFetchOptions
import com.weather.pangea.source.raster.RasterSource

class RasterFetcher(
    private val map: AbstractMapboxViewport,
    private val source: RasterSource,
    private val preload: Boolean,
    private var blend: Boolean,
    private val callback: (Tileset?, Any?) -> Unit = { _, _ -> }
) : Activatable {
    private val isLoadingSource = createEventSource<Boolean>()

    private var isLoading by isLoadingSource.event(false)

    fun isLoadingChanged(): EventSource<Boolean> = isLoadingSource

    private var progress: FetchProgress? = null
        set(value) {
            // Replacing the progress disposes the previous one, so only the latest fetch stays
            // live; assigning the same object again does nothing.
            if (field != value) {
                field?.dispose()
                field = value
            }
        }
    private var tileset: Tileset? = null
    private var active = false
    override var isDisposed = false
        private set

    private var failureListener: (Any?) -> Unit = {}

    internal fun fetch(tileset: Tileset?, externalChange: Boolean) {
        val oldTileset = this.tileset
        val oldProgress = this.progress
        this.tileset = tileset
        if (tileset != null) {
            if (isActive) {
                val tiles = map.coveringTiles(
                    tileset.tileSize.width.toInt(), tileset.zoomRange.first, tileset.zoomRange.last, true
                ).map {
                    // Worked example for TMS: at zoom 3 there are 8 rows, so row 1 becomes 8 - 1 -
                    // 1 = 6.
                    DataTile(
                        it.x,
                        // TMS rows are counted from the bottom of the grid
                        if (tileset.tileScheme == TileScheme.TMS) (1 shl it.z) - it.y - 1 else it.y,
                        it.z, tileset.tileSize, tileset.time, tileScheme = tileset.tileScheme
                    )
                }
                // The previous progress's token goes into the options; that old progress is
                // disposed only after the new fetch has started, when progress is reassigned.
                source.fetch(
                    tiles, RasterFetchOptions(blend, preload, oldProgress?.token)
                ) {
                    // The callback reads this.tileset when the update arrives, so a late update
                    // reports whatever tileset is current then. Once loading ends, the failure
                    // listener gets the token if any tile failed, or null otherwise.
                    isLoading = it.isPending
                    callback(this.tileset, it.result)
                    if (!isLoading) {
                        failureListener(if (it.failed > 0) it.token else null)
                    }
                }?.let {
                    // If source.fetch returns null, progress and isLoading keep their earlier
                    // values.
                    progress = it
                    isLoading = it.isPending
                    if (!isLoading) {
                        failureListener(if (it.failed > 0) it.token else null)
                    }
                }
            } else {
                progress = null
                isLoading = false
            }
        } else {
            progress = null
            isLoading = false
        }
        // The callback fires on external changes, or when the tileset or progress object changed;
        // with no progress it receives an empty list. For example, refetching the same tileset
        // while inactive, with progress already null, emits nothing.
        if (externalChange || this.tileset != oldTileset || this.progress != oldProgress) {
            callback(tileset, progress?.result ?: listOf<Any?>())
        }
    }

    internal fun attachFailureListener(listener: (Any?) -> Unit) {
        failureListener = listener
    }

    internal fun changeBlend(blend: Boolean) {
        this.blend = blend
        fetch(tileset, false)
    }

    override val isActive: Boolean
        get() = active

    override fun activate() {
        active = true
        fetch(tileset, false)
    }

    // The tileset is kept, so a later activate resumes fetching it.
    override fun deactivate() {
        active = false
        progress = null
        isLoading = false
    }

    override fun dispose() {
        progress = null
        // Completing the event source ends isLoadingChanged streams; active is left unchanged.
        isLoadingSource.complete()
        isDisposed = true
    }
}
