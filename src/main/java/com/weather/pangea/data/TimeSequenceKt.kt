/*
 * True when each time is no earlier than the next; empty lists pass.
 */
@file:JvmName("TimeSequenceKt")

package com.weather.pangea.data

internal fun List<DataTime>.isSorted(): Boolean {
    return asSequence().zipWithNext { first, second -> first >= second }.all { it }
}
