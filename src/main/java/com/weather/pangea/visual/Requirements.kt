package com.weather.pangea.visual

/**
 * Throws an [IllegalArgumentException] naming [name] if this value is below [minimum]; the
 * minimum itself is allowed.
 */
fun Int.requireMinimum(minimum: Int, name: String) {
    // Example: 0.requireMinimum(1, "frames") fails with "frames, 0, must be greater than or equal
    // to 1".
    require(this >= minimum) { "$name, $this, must be greater than or equal to $minimum" }
}

/**
 * Returns [value], or throws an [IllegalArgumentException] naming [name] if it is null.
 */
fun <T : Any> requireNotNull(value: T?, name: String): T =
    value ?: throw IllegalArgumentException("$name must not be null")
