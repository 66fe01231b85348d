package com.weather.pangea.source

import com.weather.pangea.core.EventSource
import com.weather.pangea.core.TriggerableEventSource
import com.weather.pangea.core.createEventSource

/**
 * The common base of raster, feature and overlay sources.
 *
 * A source is active while at least one layer that shows it is on a map; layers call [activate]
 * when they go on a viewport and [deactivate] when they leave.
 */
abstract class Source(val id: String) {
    /**
     * Protected so subclasses can fire [changed] themselves, for example when a filter changes.
     */
    protected val changedSource: TriggerableEventSource<Unit> = createEventSource()

    /** Fires whenever what the source provides has changed, e.g. its times arrived. */
    val changed: EventSource<Unit> get() = changedSource

    /** True once the source has what it needs to serve data. */
    var isReady: Boolean = false
        private set

    private var activeCount = 0

    private val activeSource = createEventSource<Boolean>()

    /** Fires true when the first user activates the source and false when the last one leaves. */
    protected val activeChanged: EventSource<Boolean> get() = activeSource

    /**
     * Marks the source ready and announces it through [changed].
     */
    protected fun markReady() {
        isReady = true
        // Fires on every call, not only the first, so subclasses also call this to announce later
        // changes.
        changedSource.trigger(Unit)
    }

    fun activate() {
        // Only the step from 0 to 1 fires. Further activations are just counted.
        if (++activeCount == 1) activeSource.trigger(true)
    }

    fun deactivate() {
        // Unbalanced calls never take the count below zero.
        if (activeCount == 0) return
        // Only the step from 1 to 0 fires, so inactivity is announced once, after the last user
        // leaves.
        if (--activeCount == 0) activeSource.trigger(false)
    }

    open fun dispose() {
        activeSource.complete()
        changedSource.complete()
    }
}
