/*
 * Wraps a plain mutable list of radar entries and reports each insertion or removal through the
 * onChange callback, with added true for insertions and false for removals. Reads, iterators and
 * sub-lists go straight to the internal list and trigger no callback. Each mutating method changes
 * the internal list first and fires callbacks afterwards, so a callback sees the list already
 * updated.
 */
package com.weather.mapsdk.layers

import com.weather.mapsdk.models.radar.LocalRadarData

/**
 * onChange is invoked once per affected element, not once per call.
 */
class ObservableRadarList(private val onChange: (item: LocalRadarData, added: Boolean) -> Unit):
    MutableList<LocalRadarData> {
    private val internalList = mutableListOf<LocalRadarData>()
    override val size: Int
        get() = internalList.size

    override fun contains(element: LocalRadarData) = internalList.contains(element)

    override fun containsAll(elements: Collection<LocalRadarData>) = internalList.containsAll(elements)

    override fun get(index: Int) = internalList[index]

    override fun indexOf(element: LocalRadarData) = internalList.indexOf(element)

    override fun isEmpty() = internalList.isEmpty()

    override fun iterator() = internalList.iterator()

    override fun lastIndexOf(element: LocalRadarData) = internalList.lastIndexOf(element)
    override fun add(element: LocalRadarData): Boolean {
        val result = internalList.add(element)
        if (result) {
            onChange(element, true)
        }
        return result
    }

    /**
     * This overload has no boolean result, so the callback fires without a check after the insert;
     * an out-of-range index throws before any callback.
     */
    override fun add(index: Int, element: LocalRadarData) {
        internalList.add(index, element)
        onChange(element, true)
    }

    override fun addAll(index: Int, elements: Collection<LocalRadarData>): Boolean {
        val result = internalList.addAll(index, elements)
        elements.forEach {
            onChange(it, true)
        }
        return result
    }

    /**
     * Every element in the argument is reported, in the argument's order, after the whole batch
     * has been inserted.
     */
    override fun addAll(elements: Collection<LocalRadarData>): Boolean {
        val result = internalList.addAll(elements)
        elements.forEach {
            onChange(it, true)
        }
        return result
    }

    override fun clear() {
        // Take a snapshot so we know which elements were there when cleared
        val previousState = internalList.toList()
        internalList.clear()
        // We return "false" because we've manually gone through each previous element to indicate
        // each has been removed
        previousState.forEach {
            onChange(it, false)
        }
    }

    override fun listIterator() = internalList.listIterator()

    override fun listIterator(index: Int) = internalList.listIterator(index)
    override fun remove(element: LocalRadarData): Boolean {
        val result = internalList.remove(element)
        if (result) {
            onChange(element, false)
        }
        return result
    }

    override fun removeAll(elements: Collection<LocalRadarData>): Boolean {
        val result = internalList.removeAll(elements)
        elements.forEach {
            onChange(it, false)
        }
        return result
    }

    override fun removeAt(index: Int): LocalRadarData {
        val result = internalList.removeAt(index)
        onChange(result, false)
        return result
    }

    /**
     * The elements to drop are collected before retainAll runs, because afterwards they are gone
     * from the list and could not be reported. Example: list [a, b, c] with elements [b] gives
     * toRemove [a, c] and two false callbacks.
     */
    override fun retainAll(elements: Collection<LocalRadarData>): Boolean {
        val toRemove = mutableListOf<LocalRadarData>()
        internalList.forEach {
            if(!elements.contains(it)) {
                toRemove.add(it)
            }
        }
        val result = internalList.retainAll(elements)
        toRemove.forEach {
            onChange(it, false)
        }
        return result
    }

    /**
     * A replacement is reported as a removal of the old element followed by an addition of the new
     * one, even when both are the same object.
     */
    override fun set(index: Int, element: LocalRadarData): LocalRadarData {
        val result = internalList.set(index, element)
        onChange(result, false)
        onChange(element, true)
        return result
    }

    override fun subList(fromIndex: Int, toIndex: Int) = internalList.subList(fromIndex, toIndex)
}
