package com.weather.pangea.core

import java.util.concurrent.atomic.AtomicLong

/**
 * One counter is shared by all prefixes, so numbers rise across them: a-1, then b-2.
 */
private val idCounter = AtomicLong()

/**
 * A new id, unique within this process, that starts with [prefix].
 */
fun nextId(prefix: String): String = "$prefix-${idCounter.incrementAndGet()}"
