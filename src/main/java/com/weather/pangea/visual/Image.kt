package com.weather.pangea.visual

import android.graphics.Bitmap

/**
 * A picture that markers can show once it is added to the map under an id.
 */
class Image(val bitmap: Bitmap)
