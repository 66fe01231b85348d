package com.weather.pangea.core

import kotlin.properties.Delegates
import kotlin.properties.ReadWriteProperty

/**
 * Setting the current value again does not call onChange; values are compared with ==.
 */
object PropertyDelegates {
    /**
     * A property that calls [onChange] with the new value whenever it is set to a different value.
     */
    fun <T> onChanged(initialValue: T, onChange: (T) -> Unit): ReadWriteProperty<Any?, T> =
        Delegates.observable(initialValue) { _, oldValue, newValue ->
            if (oldValue != newValue) onChange(newValue)
        }
}
