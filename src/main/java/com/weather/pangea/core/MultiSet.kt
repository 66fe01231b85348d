/*
 * Counts the occurrences of each element. add and remove return true only when an element first
 * appears or its last occurrence goes. Iteration yields each distinct element once.
 */
package com.weather.pangea.core

class MultiSet(elements: Iterable<Any> = setOf()) : Iterable<Any> {
    private val frequency = HashMap<Any, Int>()

    init {
        // Each initial element counts once, even if it is repeated in the input.
        elements.forEach { frequency.put(it, 1) }
    }

    fun add(id: Any): Boolean {
        frequency[id] = ((frequency[id]) ?: 0) + 1
        return frequency[id] == 1
    }

    fun remove(id: Any): Boolean {
        if (!frequency.containsKey(id)) {
            return false
        }

        frequency[id] = (frequency[id] ?: 1) - 1
        if (frequency[id] == 0) {
            frequency.remove(id)
            return true
        }
        return false
    }

    override fun iterator() = frequency.keys.iterator()
}
