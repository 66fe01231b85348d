package com.weather.pangea.layer.feature

import com.weather.pangea.core.CompositeDisposable
import com.weather.pangea.core.Disposable
import com.weather.pangea.overlay.Overlay

/**
 * The overlays styled from one feature or cluster. [onUpdate] gets each overlay that changes until
 * [updateDisposable] is disposed.
 */
internal class OverlayGroup(val overlays: List<Overlay>, onUpdate: (Overlay) -> Unit) {
    /**
     * Gathers one subscription per overlay, so disposing this single handle stops them all.
     */
    val updateDisposable: Disposable = CompositeDisposable().also { group ->
        overlays.forEach { group += it.changed.subscribe(onUpdate) }
    }
}
