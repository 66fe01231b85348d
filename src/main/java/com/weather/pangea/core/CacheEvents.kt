/*
 * Event records that pair an id with an item; an added event may also carry an older item.
 */
package com.weather.pangea.core

data class CacheAddedEvent(val id: Any, val item: Any, val oldItem: Any?)

data class CacheRemovedEvent(val id: Any, val item: Any)
