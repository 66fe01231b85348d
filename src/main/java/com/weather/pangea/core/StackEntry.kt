/*
 * Records an item together with its string id and an integer index.
 */
package com.weather.pangea.core

data class StackEntry(val id: String, val item: Any, val index: Int)
