package com.weather.pangea.geography

import com.weather.pangea.core.Point
import com.weather.pangea.core.Size
import com.weather.pangea.core.Tile
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh

/**
 * Spherical (web) Mercator.
 *
 * The world is 256 pixels wide at zoom 0 and doubles with each zoom level. Pixel x grows eastward
 * from -180 and y grows southward from the top edge at about 85.05 north; latitudes beyond that
 * are clamped to it.
 *
 * Tiles at level z form a 2^z by 2^z grid with rows counted from the top (WMTS), whatever their
 * pixel size. A 256 tile at level z therefore shows the map at zoom z, and a 512 tile at level z
 * covers the ground of four 256 tiles at z + 1, so callers ask for 512 tiles one level below the
 * map zoom.
 */
object MercatorProjection {
    private const val WORLD_SIZE_AT_ZOOM_0 = 256.0

    /**
     * atan(sinh(π)), about 85.0511 degrees, is the latitude where y reaches the top or bottom of
     * the square world.
     */
    private val MAX_LATITUDE = Math.toDegrees(atan(sinh(PI)))

    /**
     * The size of the whole world in pixels at [zoom].
     */
    fun calculateSize(zoom: Double): Size {
        // Fractional zooms are allowed: zoom 1 gives 512, zoom 1.5 about 724.1.
        val size = WORLD_SIZE_AT_ZOOM_0 * 2.0.pow(zoom)
        return Size(size, size)
    }

    /**
     * The pixel of [point] in a world [width] pixels wide. The longitude is normalized first, so
     * x is always within [0, width].
     */
    fun convertToPixelWithWidth(point: GeoPoint, width: Double): Point =
        Point(longitudeToFraction(point.normalizeLongitude()) * width, latitudeToFraction(point.latitude) * width)

    fun convertToPixel(point: GeoPoint, zoom: Double): Point =
        convertToPixelWithWidth(point, calculateSize(zoom).width)

    /**
     * The ground covered by [tile], with its row counted from the top.
     */
    fun convertToBounds(tile: Tile): GeoBounds {
        // Kept as Double so tile.x / count divides without truncating.
        val count = tileCount(tile.z)
        return GeoBounds(
            west = fractionToLongitude(tile.x / count),
            south = fractionToLatitude((tile.y + 1) / count),
            east = fractionToLongitude((tile.x + 1) / count),
            north = fractionToLatitude(tile.y / count)
        )
    }

    /**
     * Widens [bounds] out to the edges of the tiles at [zoom] that it touches, so every bounds
     * within the same tiles gives the same result. Longitudes past ±180 are kept, and a north or
     * south beyond the Mercator limit stays as given.
     */
    fun calculateTileBounds(bounds: GeoBounds, zoom: Int): GeoBounds {
        val count = tileCount(zoom)
        return GeoBounds(
            west = fractionToLongitude(floor(longitudeToFraction(bounds.west) * count) / count),
            south = minOf(bounds.south, fractionToLatitude(ceil(latitudeToFraction(bounds.south) * count) / count)),
            east = fractionToLongitude(ceil(longitudeToFraction(bounds.east) * count) / count),
            north = maxOf(bounds.north, fractionToLatitude(floor(latitudeToFraction(bounds.north) * count) / count))
        )
    }

    /**
     * The tiles at [zoom], each [tileSize] pixels wide, that cover [bounds], row by row from the
     * north. Columns past ±180 wrap around the grid; tiles that only touch the bounds' east or
     * south edge are left out.
     */
    fun calculateTiles(bounds: GeoBounds, zoom: Int, tileSize: Int): List<Tile> {
        val count = 1 shl zoom
        val size = Size(tileSize.toDouble(), tileSize.toDouble())
        // At zoom 2, west -190 and east -170 give tiles -1..0, wrapped to columns 3 then 0.
        val columns = tileRange(longitudeToFraction(bounds.west) * count, longitudeToFraction(bounds.east) * count)
            .let { range ->
                if (range.last - range.first + 1 >= count) (0 until count).toList()
                else range.map { Math.floorMod(it, count) }
            }
        // North has the smaller fraction, so rows run north to south and are clamped to the grid.
        val rows = tileRange(latitudeToFraction(bounds.north) * count, latitudeToFraction(bounds.south) * count)
            .let { it.first.coerceIn(0, count - 1)..it.last.coerceIn(0, count - 1) }
        return rows.flatMap { y -> columns.map { x -> Tile(x, y, zoom, size) } }
    }

    private fun tileCount(zoom: Int): Double = 2.0.pow(zoom)

    /**
     * Tile indices from [start] to [end] in tile units; an [end] exactly on a tile edge does not
     * take the next tile.
     */
    private fun tileRange(start: Double, end: Double): IntRange {
        // 1.0 to 2.0 gives 1..1, since an end on an edge takes no extra tile. maxOf keeps at least
        // one tile when end equals start.
        val first = floor(start).toInt()
        return first..maxOf(first, ceil(end).toInt() - 1)
    }

    /**
     * Outside [0, 1] for longitudes past ±180.
     */
    private fun longitudeToFraction(longitude: Double): Double = (longitude + 180.0) / 360.0

    /** The longitude at [fraction] of the world's width from its west edge. */
    internal fun fractionToLongitude(fraction: Double): Double = fraction * 360.0 - 180.0

    private fun latitudeToFraction(latitude: Double): Double {
        val sine = sin(Math.toRadians(latitude.coerceIn(-MAX_LATITUDE, MAX_LATITUDE)))
        // Latitude 0 gives 0.5. The clamp keeps the poles from making the logarithm infinite.
        return 0.5 - ln((1.0 + sine) / (1.0 - sine)) / (4.0 * PI)
    }

    /** The latitude at [fraction] of the world's height from its north edge. */
    internal fun fractionToLatitude(fraction: Double): Double =
        Math.toDegrees(atan(sinh(PI * (1.0 - 2.0 * fraction.coerceIn(0.0, 1.0)))))
}
