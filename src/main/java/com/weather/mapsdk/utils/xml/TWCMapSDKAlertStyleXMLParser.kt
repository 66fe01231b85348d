/*
 * Reads alert polygon styles from a raw XML resource and returns them with the highest priority
 * first. Each Style element inside an Alert element becomes one AlertStyle. Only fillColor and
 * priority are read from attributes; the other visual settings come from AlertStyle.default. The
 * text fields are copied from the Style element's attributes.
 */
package com.weather.mapsdk.utils.xml

import android.content.Context
import androidx.annotation.RawRes
import com.weather.mapsdk.enums.TWCMapSDKAlertLayerType
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document

internal class TWCMapSDKAlertStyleXMLParser(private val context: Context) {

    fun loadAlertStyles(@RawRes rawStyleXmlResourceId: Int): List<AlertStyle> {
        // use closes the raw resource stream even when parsing throws.
        return context.resources.openRawResource(rawStyleXmlResourceId).use { stream ->
            val docBuilderFactory: DocumentBuilderFactory = DocumentBuilderFactory.newInstance()
            val docBuilder = docBuilderFactory.newDocumentBuilder()
            val doc = docBuilder.parse(stream)
            // sortedByDescending is stable, so styles with equal priority keep their document
            // order.
            parseStyles(doc).sortedByDescending { alertStyle -> alertStyle.priority }
        }
    }

    private fun parseStyles(doc: Document): List<AlertStyle> = mutableListOf<AlertStyle>().apply {
        doc.elementCollectionByTagName("Alert").forEach { alertNode ->
            val category = alertNode.getAttribute("category")

            // A missing or unparsable fillColor or priority falls back to the default, and the
            // same priority also fills maxPriority. layerCode comes from the enclosing Alert's
            // category plus "_Alert", and !! makes an unrecognised category throw, which aborts
            // the whole load.
            alertNode.elementCollectionByTagName("Style").forEach { styleNode ->
                val alertStyle = AlertStyle(
                    fillEnabled = AlertStyle.default.fillEnabled,
                    fillColor = styleNode.getAttribute("fillColor").toColorOrNull()
                        ?: AlertStyle.default.fillColor,
                    fillOpacity = AlertStyle.default.fillOpacity,
                    strokeEnabled = AlertStyle.default.strokeEnabled,
                    strokeColor = AlertStyle.default.strokeColor,
                    strokeOpacity = AlertStyle.default.strokeOpacity,
                    strokeThickness = AlertStyle.default.strokeThickness,
                    priority = styleNode.getAttribute("priority").toDoubleOrNull() ?: AlertStyle.default.priority,
                    layerCode = TWCMapSDKAlertLayerType.fromCode("${category}_Alert")!!,
                    significance = styleNode.getAttribute("significance"),
                    countryCode = styleNode.getAttribute("countryCode"),
                    phenomena = styleNode.getAttribute("phenomena"),
                    maxPriority = styleNode.getAttribute("priority").toDoubleOrNull() ?: AlertStyle.default.priority,
                    nameEn = styleNode.getAttribute("name_en"),
                    nameEs = styleNode.getAttribute("name_es"),
                )
                add(alertStyle)
            }
        }
    }

    companion object
}
