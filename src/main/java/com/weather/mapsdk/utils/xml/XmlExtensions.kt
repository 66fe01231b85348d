package com.weather.mapsdk.utils.xml

import android.graphics.Color
import androidx.annotation.ColorInt
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.NodeList

/**
 * All elements with [tagName] in the document, in document order.
 */
internal fun Document.elementCollectionByTagName(tagName: String): List<Element> =
    getElementsByTagName(tagName).elements()

/**
 * All elements with [tagName] below this element, in document order.
 */
internal fun Element.elementCollectionByTagName(tagName: String): List<Element> =
    getElementsByTagName(tagName).elements()

/**
 * The live NodeList is copied into a list at once, so later changes to the document do not change
 * the result.
 */
private fun NodeList.elements(): List<Element> = (0 until length).mapNotNull { item(it) as? Element }

/**
 * Parses "#RRGGBB" or "#AARRGGBB"; null for an empty or unparsable string.
 */
@ColorInt
internal fun String.toColorOrNull(): Int? {
    // An empty string is turned away before parseColor, because its failure there is not limited
    // to IllegalArgumentException.
    if (isEmpty()) return null
    return try {
        // Android's parser also accepts some colour names, such as "red".
        Color.parseColor(this)
    } catch (e: IllegalArgumentException) {
        null
    }
}
