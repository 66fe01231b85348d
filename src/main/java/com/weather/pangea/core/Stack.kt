/*
 * Keeps string-keyed items in an explicit order, with the id list and the item map changed
 * together by insert, remove and clear. Each insert or remove announces a one-entry list on added
 * or removed, carrying the item's index. Clear announces all remaining entries in a single list.
 * Disposing clears the stack and completes all three event sources, after which insert throws.
 */
package com.weather.pangea.core

class Stack: Disposable {
    private val _order = mutableListOf<String>()

    val order: List<String> get() = _order

    private val _items = mutableMapOf<String, Any>()

    val items: Map<String, Any> get() = _items

    val size get() = _order.size

    override var isDisposed: Boolean = false
        private set

    /**
     * A duplicate id returns false and changes nothing. The index may equal size, which appends:
     * on a stack of 3, any index from 0 to 3 is accepted.
     */
    fun insert(id: String, item: Any, index: Int):Boolean {
        if (isDisposed) {
            throw IllegalStateException("Stack has been disposed.")
        }

        if (contains(id)) {
            return false
        }

        if (index !in 0..size) {
            throw IndexOutOfBoundsException(
                "New index $index of item with id $id and index ${_order.indexOf(id)} is out of range: [0; $size]"
            )
        }

        _items[id] = item

        _order.add(index, id)

        addedSource.trigger(
            listOf(
                StackEntry(
                    id = id,
                    item = item,
                    index = index
                )
            )
        )

        return true
    }

    /**
     * Clearing before completing lets removed subscribers receive the remaining entries before the
     * sources complete.
     */
    override fun dispose() {
        isDisposed = true

        clear()

        addedSource.complete()
        arrangedSource.complete()
        removedSource.complete()
    }

    private val addedSource = createEventSource<List<StackEntry>>()
    private val arrangedSource = createEventSource<List<StackEntry>>()
    private val removedSource = createEventSource<List<StackEntry>>()

    fun add(id: String, item: Any) = insert(id, item, _order.size)

    fun find(id: String): Any? {
        return _items[id]
    }

    operator fun get(id: String): Any? = find(id)

    /**
     * Stored items are non-null, so a non-null lookup means the id is present.
     */
    operator fun contains(id: String): Boolean {
        return _items[id] != null
    }

    fun indexOf(id: String): Int {
        return _order.indexOf(id)
    }

    fun remove(id: String): Boolean {
        if (!contains(id)) {
            return false
        }

        val item = _items.getValue(id)

        // The index is read before removal so that the removed event reports the position the item
        // held.
        val index = _order.indexOf(id)

        _order.remove(id)

        _items.remove(id)

        removedSource.trigger(
            listOf(
                StackEntry(
                    id = id,
                    item = item,
                    index = index
                )
            )
        )

        return true
    }

    /**
     * Removes all elements and triggers [removed] source.
     */
    fun clear() {
        val entries = _order.mapTo(ArrayList(_order.size)) { id ->
            // All indices will be the same which is not good.
            StackEntry(id, _items.getValue(id), 0)
        }

        _order.clear()
        _items.clear()

        removedSource.trigger(entries)
    }

    val added: EventSource<List<StackEntry>>
        get() = addedSource

    val arranged: EventSource<List<StackEntry>>
        get() = arrangedSource

    val removed: EventSource<List<StackEntry>>
        get() = removedSource
}
