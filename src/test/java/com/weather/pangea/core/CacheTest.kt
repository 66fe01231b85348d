/*
 * Tests for Cache, a map capped at a limit that evicts the least recently used entry and reports
 * changes through added and removed event streams, each delivering a list per operation. They
 * cover eviction order, reads refreshing recency, checks on the limit and on batch size,
 * replacement reporting the old value, shrinking the limit, and dispose emptying the cache and
 * completing removed.
 */
package com.weather.pangea.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CacheTest {
    @Test
    fun leastRecentlyUsedItemIsEvictedWithEvents() {
        // With a limit of 2, a third key forces one eviction.
        val cache = Cache(2)
        val log = mutableListOf<Any>()
        cache.added.subscribe { log.add(it) }
        cache.removed.subscribe { log.add(it) }
        cache.add("a", 1)
        cache.add("b", 2)
        // Reading a moves it to the back, so b becomes the oldest.
        assertEquals(1, cache["a"])
        // Adding c goes over the limit, so b is evicted, and its removal is reported before c's
        // addition.
        cache.add("c", 3)
        assertEquals(listOf("a", "c"), cache.keys.toList())
        // The third field of CacheAddedEvent holds the replaced value, null for a new key.
        assertEquals(
            listOf(
                listOf(CacheAddedEvent("a", 1, null)),
                listOf(CacheAddedEvent("b", 2, null)),
                listOf(CacheRemovedEvent("b", 2)),
                listOf(CacheAddedEvent("c", 3, null))
            ),
            log
        )
    }

    @Test
    fun limitOrderAndEventRules() {
        // A limit must be positive.
        listOf(0, -2).forEach { assertThrows(IllegalArgumentException::class.java) { Cache(it) } }
        val cache = Cache(3)
        val added = mutableListOf<List<CacheAddedEvent>>()
        val removed = mutableListOf<List<CacheRemovedEvent>>()
        var completed = 0
        cache.added.subscribe { added += it }
        // The first lambda runs on completion, the second on each list of events.
        cache.removed.subscribe({ completed++ }) { removed += it }
        // Four entries exceed the limit of 3, so the whole batch is refused.
        assertThrows(IllegalArgumentException::class.java) { cache.add(mapOf(1 to 1, 2 to 2, 3 to 3, 4 to 4)) }
        assertThrows(IllegalArgumentException::class.java) { cache.limit = 0 }
        cache.add(mapOf("a" to 1, "b" to 2, "c" to 3))
        // Adding a key again moves it to the back and reports the item it replaced.
        cache.add("a", 4)
        // Replacing a reports the old value 1, and the order is now b, c, a.
        assertEquals(listOf(CacheAddedEvent("a", 4, 1)), added.last())
        // Unlike find, contains is no use: b stays first in line.
        assertTrue(cache.contains("b"))
        // Shrinking to 1 evicts oldest first, b then c, in a single list.
        cache.limit = 1
        // An absent key causes no event, so removed still holds one list.
        cache.remove("missing")
        assertEquals(listOf(listOf(CacheRemovedEvent("b", 2), CacheRemovedEvent("c", 3))), removed)
        // Dispose removes the last entry, a, then completes removed exactly once.
        cache.dispose()
        assertEquals(listOf(CacheRemovedEvent("a", 4)), removed.last())
        assertEquals(1, completed)
        // A disposed cache refuses further adds with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { cache.add("d", 5) }
    }
}
