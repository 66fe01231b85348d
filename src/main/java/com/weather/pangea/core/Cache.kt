package com.weather.pangea.core

/**
 * A cache using an LRU (least recently used) eviction policy.
 *
 * It's recommended to dispose when no longer using the cache,
 * however that isn't required. The cache implements [Disposable].
 * A disposed cache emits no more events and cannot be reused.
 *
 * @param limit The cache size limit.
 */
class Cache @JvmOverloads constructor(
    limit: Int = -1
) : Disposable {
    /**
     * Runs before the property initialisers below, checking the constructor argument; -1 means
     * unlimited.
     */
    init {
        validateLimit(limit)
    }

    override var isDisposed = false
        private set

    private val storage = mutableMapOf<Any, Any>()

    private val addedSource = createEventSource<List<CacheAddedEvent>>()
    private val removedSource = createEventSource<List<CacheRemovedEvent>>()


    val keys get() = storage.keys
    val entries get() = storage.entries

    val added: EventSource<List<CacheAddedEvent>> get() = addedSource
    val removed: EventSource<List<CacheRemovedEvent>> get() = removedSource


    /**
     * The cache size limit. If the number of items in the cache
     * is larger than the new limit then items are evicted.
     * */
    var limit: Int = limit
        set(value) {
            validateLimit(value)
            field = value
            prune(value)
        }

    private fun validateLimit(limit: Int) {
        // Zero and negatives other than -1 are rejected.
        require(limit > 0 || limit == -1) {
            "limit, $limit, limit must be positive or -1"
        }
    }

    /** Add an item to the cache */
    fun add(id: Any, item: Any) {
        add(mapOf(id to item))
    }

    /**
     * Add multiple items to the cache.
     *
     * Note: if ids aren't unique only one of the items with the same
     * id will be added to the cache.
     */
    fun add(items: Map<Any, Any>) {
        check(!isDisposed) { "Cache was disposed" }

        val uniqueIds = items.keys.toSet()
        // A batch larger than the limit is rejected outright rather than partly evicted.
        require(uniqueIds.size <= limit || limit == -1) {
            "The map is bigger then the cache limit"
        }

        if (items.isEmpty()) return

        // An existing key is removed and reinserted so that it moves
        // to the back of the queue; pruning from the front then discards
        // the item that was least recently accessed/added.

        val events = items.map { (id, thing) ->
            val oldThing = storage.remove(id)
            // storage is a LinkedHashMap, so reinsertion places the key last in iteration order,
            // which keeps the LRU order.
            storage[id] = thing
            CacheAddedEvent(id, thing, oldThing)
        }

        if (limit != -1) {
            // Pruning happens before the added events fire, so listeners see the cache already
            // within its limit.
            prune(limit)
        }

        addedSource.trigger(events)
    }

    /** Remove all items from the cache. */
    fun clear() {
        // Events are built before clearing so they carry the removed items; an empty cache still
        // triggers an empty event list.
        val events = storage.map { (id, thing) -> CacheRemovedEvent(id, thing) }
        storage.clear()
        removedSource.trigger(events)
    }

    /** Remove an item from the cache */
    fun remove(id: Any) {
        remove(listOf(id))
    }

    /** Remove multiple items from the cache */
    fun remove(ids: List<Any>) {
        removeAll(ids)
    }

    private fun removeAll(ids: Iterable<Any>) {
        val events = ids.mapNotNull { id ->
            if (!contains(id)) return@mapNotNull null

            // The assertion holds because contains was checked just above.
            val removed = storage.remove(id)!!
            CacheRemovedEvent(id, removed)
        }
        if (events.isNotEmpty()) {
            removedSource.trigger(events)
        }
    }

    /** Returns true if the cache contains the passed id */
    fun contains(id: Any): Boolean {
        return id in storage
    }

    /** Returns the item with the specified id or null if it doesn't exist */
    fun find(id: Any): Any? {
        // Unlike contains, a lookup counts as a use and protects the item from the next prune.
        return if (id in storage) {
            // Reinsert to mark the item as most recently used
            val thing = storage.remove(id)!!
            storage[id] = thing
            thing
        } else {
            null
        }
    }

    /** Returns the item with the specified id or null if it doesn't exist */
    operator fun get(id: Any): Any? {
        return find(id)
    }

    val size: Int get() = storage.size

    /** Prune items from cache so that the size is <= targetSize */
    fun prune(targetSize: Int) {
        if (targetSize != -1 && targetSize < storage.size) {
            // Keys at the front are the least recently used; with 5 items and target 3, the first
            // 2 are removed.
            remove(storage.keys.take(storage.size - targetSize))
        }
    }

    override fun dispose() {
        // Set before clear so that any add from a removal listener fails the disposed check.
        isDisposed = true
        clear()
        addedSource.complete()
        removedSource.complete()
    }

    companion object
}
