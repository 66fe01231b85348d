package com.weather.pangea.core

/**
 * A map tile at column [x], row [y] and zoom level [z], [size] pixels wide.
 */
open class Tile(val x: Int, val y: Int, val z: Int, val size: Size) {
    /**
     * The javaClass check keeps a Tile from equalling a subclass tile at the same place.
     */
    override fun equals(other: Any?): Boolean =
        other is Tile && other.javaClass == javaClass && x == other.x && y == other.y && z == other.z &&
            size == other.size

    override fun hashCode(): Int = ((x * 31 + y) * 31 + z) * 31 + size.hashCode()

    override fun toString(): String = "Tile($x, $y, $z, ${size.width.toInt()})"

    companion object {
        val SIZE_512 = Size(512.0, 512.0)
    }
}
