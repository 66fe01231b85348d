package com.weather.pangea.core

/**
 * Something that holds resources or subscriptions until it is disposed.
 */
interface Disposable {
    /** True once [dispose] has been called. */
    val isDisposed: Boolean

    /** Releases what this holds; calling it again does nothing. */
    fun dispose()
}

/**
 * A [Disposable] that runs [onDispose] on its first [dispose].
 */
class SimpleDisposable(onDispose: () -> Unit = {}) : Disposable {
    /**
     * Null marks the disposable as disposed, so the block runs at most once.
     */
    private var onDispose: (() -> Unit)? = onDispose

    override val isDisposed: Boolean get() = onDispose == null

    override fun dispose() {
        val block = onDispose ?: return
        // Cleared before the block runs, so a dispose from inside the block, or after it throws,
        // never runs it again.
        onDispose = null
        block()
    }
}

/**
 * A [Disposable] with nothing to release; it counts as already disposed.
 */
object EmptyDisposable : Disposable {
    /**
     * Reports itself as disposed from the start, so it can stand for a subscription with nothing
     * left to end.
     */
    override val isDisposed: Boolean get() = true

    override fun dispose() {}
}

/**
 * A [Disposable] that can be switched on and off until it is disposed.
 */
interface Activatable : Disposable {
    val isActive: Boolean

    fun activate()

    fun deactivate()
}
