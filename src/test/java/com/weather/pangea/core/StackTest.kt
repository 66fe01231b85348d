/*
 * Tests for Stack, an ordered set of id-keyed items with added and removed event streams whose
 * StackEntry values record the id, item and index at the time of the change. They cover index
 * shifting on insert, index bounds, refusing ids it already holds, removing ids it doesn't hold,
 * and dispose removing everything and completing removed.
 */
package com.weather.pangea.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class StackTest {
    @Test
    fun insertAndRemoveKeepOrderAndReportEntries() {
        val stack = Stack()
        val log = mutableListOf<StackEntry>()
        stack.added.subscribe { log += it }
        stack.removed.subscribe { log += it }
        stack.add("a", 1)
        stack.add("b", 2)
        // Inserting at 0 pushes a and b up, so b ends at index 2.
        stack.insert("c", 3, 0)
        assertEquals(2, stack.indexOf("b"))
        // The removal event records a's index just before removal, 1.
        assertTrue(stack.remove("a"))
        assertEquals(listOf("c", "b"), stack.order)
        assertEquals(
            listOf(StackEntry("a", 1, 0), StackEntry("b", 2, 1), StackEntry("c", 3, 0), StackEntry("a", 1, 1)),
            log
        )
    }

    @Test
    fun insertBoundsAndEvents() {
        val stack = Stack()
        val removed = mutableListOf<List<StackEntry>>()
        var completed = 0
        stack.removed.subscribe({ completed++ }) { removed += it }
        stack.add("a", 1)
        // With one item the valid indices are 0 and 1, so -1 and 2 throw.
        listOf(-1, 2).forEach { index ->
            assertThrows(IndexOutOfBoundsException::class.java) { stack.insert("b", 2, index) }
        }
        // A known id is refused before its index is checked.
        assertFalse(stack.insert("a", 3, 9))
        // Removing an unknown id returns false and sends no event.
        assertFalse(stack.remove("b"))
        assertTrue(stack.insert("b", 2, 1))
        // Dispose removes every item in order in one list and completes removed once.
        stack.dispose()
        assertEquals(listOf("a", "b"), removed.single().map { it.id })
        assertEquals(1, completed)
        assertThrows(IllegalStateException::class.java) { stack.add("c", 3) }
    }
}
