package com.weather.pangea.visual

/**
 * The part of an image that sits on its position.
 */
enum class Anchor {
    /**
     * The default anchor of ImageStyleOptions.
     */
    CENTER,
    LEFT,
    RIGHT,
    TOP,
    BOTTOM,
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT
}
