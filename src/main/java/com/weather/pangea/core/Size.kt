/*
 * Width and height as doubles; tiles use it for their pixel size.
 */
package com.weather.pangea.core

data class Size(val width: Double, val height: Double)
