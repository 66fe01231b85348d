/*
 * Stores arbitrary items at points and answers rectangle queries by recursively subdividing space.
 * Each node keeps up to MAX_ITEMS items of its own. When a full node gets an item that no child
 * covers, it creates a child only for that item's quadrant and pushes matching items down into it.
 * Queries collect the node's own matching items, then recurse only into children whose bounds
 * intersect the search area.
 */
package com.weather.pangea.core

import kotlin.LazyThreadSafetyMode

class QuadTree private constructor(private val depth: Int, private val bounds: Bounds) {
    private companion object {
        const val MAX_ITEMS = 30

        const val MAX_DEPTH = 25
    }

    private val items = mutableListOf<PositionedItem>()

    private val quadrants: List<Bounds> by lazy(LazyThreadSafetyMode.NONE) {
        bounds.splitIntoQuads()
    }

    private val children = arrayOfNulls<QuadTree>(4)

    constructor(bounds: Bounds) : this(0, bounds) {}

    /**
     * Points outside the root bounds are dropped without any signal.
     */
    fun add(position: Point, item: Any) {
        if (bounds.contains(position)) {
            addItem(PositionedItem(item, position))
        }
    }

    private fun addItem(item: PositionedItem) {
        // The elvis branch runs only when no child covers the point, because addItem returns Unit
        // otherwise. Below MAX_DEPTH a full node splits; at MAX_DEPTH the list simply grows past
        // MAX_ITEMS.
        findChild(item.position)?.addItem(item)
            ?: if (items.size == MAX_ITEMS && depth < MAX_DEPTH) {
                split(item)
            } else {
                items += item
            }
    }

    private fun split(item: PositionedItem) {
        val i = quadrants.indexOfFirst { it.contains(item.position) }

        val quad = QuadTree(depth + 1, quadrants[i])

        children[i] = quad

        // Example: a full node of 30 items, 12 of them inside the new quadrant, keeps 18 and moves
        // 12 into the child. The rest stay here until a later item forces a sibling split.
        items.removeAll { item ->
            if (quad.bounds.contains(item.position)) {
                quad.addItem(item)
                true
            } else {
                false
            }
        }

        quad.addItem(item)
    }

    fun retrieve(searchBounds: Bounds): List<Any> {
        if (bounds.intersects(searchBounds)) {
            return mutableListOf<Any>().also {
                retrieve(searchBounds, it)
            }
        } else {
            return emptyList()
        }
    }

    /**
     * Inside this method, bounds is the search area and shadows the node's own field.
     */
    private fun retrieve(bounds: Bounds, list: MutableList<Any>) {
        items.forEach {
            if (bounds.contains(it.position)) {
                list +=it.item
            }
        }

        children.asSequence()
            .filterNotNull()
            .filter {
                it.bounds.intersects(bounds)
            }
            .forEach {
                it.retrieve(bounds, list)
            }
    }

    private fun findChild(point: Point): QuadTree? {
        return children.asSequence()
            .filterNotNull()
            .find {
                it.bounds.contains(point)
            }
    }
}
