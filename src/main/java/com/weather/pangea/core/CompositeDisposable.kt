package com.weather.pangea.core

/**
 * A group of [Disposable]s. When the group is disposed
 * all contained disposables are disposed.
 */
class CompositeDisposable : Disposable {
    private var _isDisposed = false
    override val isDisposed get() = _isDisposed

    override fun dispose() {
        _isDisposed = true
        clear()
    }

    private val disposables = mutableListOf<Disposable>()

    /** Add a disposable to the composite. */
    operator fun plusAssign(disposable: Disposable) {
        when {
            // Adding to a disposed composite disposes the item at once instead of holding it.
            _isDisposed -> { disposable.dispose() }
            // Already disposed items are not stored.
            !disposable.isDisposed -> disposables += disposable
        }
    }

    operator fun minusAssign(disposable: Disposable) {
        disposables -= disposable
        disposable.dispose()
    }

    fun clear() {
        // The list is copied and emptied before disposing, so a dispose that re-enters this
        // composite sees an empty list.
        disposables.toList().also { disposables.clear() }.forEach { d -> d.dispose() }
    }
}
