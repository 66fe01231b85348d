package com.weather.pangea.source

import com.weather.pangea.core.Size
import com.weather.pangea.data.DataTime
import com.weather.pangea.geography.TileScheme

/**
 * How a raster source's tiles are laid out, and the data time they are fetched for.
 */
data class Tileset(val tileSize: Size, val zoomRange: IntRange, val tileScheme: TileScheme, val time: DataTime?)
