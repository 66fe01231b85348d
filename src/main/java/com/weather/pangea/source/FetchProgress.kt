package com.weather.pangea.source

import com.weather.pangea.core.Disposable
import com.weather.pangea.data.DataTime
import com.weather.pangea.data.Feature
import com.weather.pangea.data.TileState

/**
 * The state of one fetch of a source. Disposing it stops the loads that no other fetch waits for.
 */
interface FetchProgress : Disposable {
    /** Identifies the request; handing it back as the previous token skips an identical fetch. */
    val token: Any?

    /** True while any requested tile is still loading. */
    val isPending: Boolean

    /** What is loaded so far: a `List<DataTile?>` for raster sources, a `Set<Feature>` for feature sources. */
    val result: Any?

    /** How many requested tiles failed to load. */
    val failed: Int
}

/**
 * The progress of a fetch whose tiles come from a [LoadingDataTileCache]. A null request stands
 * for a tile that was already cached.
 */
class LoadingDataTileCacheProgress internal constructor(
    private val tileRequests: List<TileRequest?>,
    override val token: Any?,
    override var result: Any?,
    val requestedTime: DataTime?
) : FetchProgress {
    /**
     * A null request is a tile that was already cached, so it never keeps the fetch pending. A
     * failed load still sets `loaded`, so failures end the pending state too.
     */
    override val isPending: Boolean get() = tileRequests.any { it != null && it.loaded == null }

    /**
     * Only requests whose load finished as FAILED count. Cached tiles and loads still running are
     * not failures.
     */
    override val failed: Int get() = tileRequests.count { it?.loaded?.state == TileState.FAILED }

    override var isDisposed: Boolean = false
        private set

    override fun dispose() {
        // A second dispose does nothing, so each request is cancelled at most once.
        if (isDisposed) return
        isDisposed = true
        tileRequests.forEach { it?.cancel() }
    }
}

/**
 * The progress of a fetch that had nothing to load; it is settled from the start.
 */
class NoDataProgress(
    override val token: Any?,
    override val result: Set<Feature>,
    val requestedTime: DataTime?
) : FetchProgress {
    override val isPending: Boolean get() = false

    override val failed: Int get() = 0

    override var isDisposed: Boolean = false
        private set

    override fun dispose() {
        // There is no load to stop, so disposing only marks the progress.
        isDisposed = true
    }
}
