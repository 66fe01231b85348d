/*
 * Pairs an item of any type with the point where it sits.
 */
package com.weather.pangea.core

data class PositionedItem(val item: Any, val position: Point)
