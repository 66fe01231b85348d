package com.weather.pangea.core

/**
 * A [Disposable] implementation that wraps a list of other
 * disposables. When the DisposableGroup is disposed then so are all
 * the disposables it is wrapping.
 */
class DisposableGroup(disposables: List<Disposable>) : Disposable {
    /**
     * Null marks the group as disposed and drops references to the wrapped items.
     */
    private var disposables: List<Disposable>? = disposables

    override val isDisposed: Boolean get() = disposables == null

    override fun dispose() {
        // A second dispose does nothing because the list is already null.
        disposables?.forEach { it.dispose() }
        disposables = null
    }
}
