package com.weather.mapsdk.utils.xml

import android.graphics.Color
import androidx.annotation.ColorInt
import com.weather.mapsdk.enums.TWCMapSDKAlertLayerType

/**
 * How the alerts of one kind (a phenomena and significance pair within a category) are drawn.
 * Opacities run from 0 to 1; the stroke thickness is in pixels. A higher priority is drawn above a
 * lower one.
 */
data class AlertStyle(
    val fillEnabled: Boolean,
    @get:ColorInt val fillColor: Int,
    val fillOpacity: Double,
    val strokeEnabled: Boolean,
    @get:ColorInt val strokeColor: Int,
    val strokeOpacity: Double,
    val strokeThickness: Int,
    val priority: Double,
    val layerCode: TWCMapSDKAlertLayerType,
    val significance: String,
    val countryCode: String,
    val phenomena: String,
    val maxPriority: Double,
    val nameEn: String,
    val nameEs: String,
) {
    /**
     * Both priorities are 0, so a style that keeps them draws below any style with a positive
     * priority. The placeholder layerCode follows the enum's declaration order.
     */
    companion object {
        /**
         * The values used where the styles resource gives none. Its layerCode is only a
         * placeholder: every parsed style takes the code of its own category.
         */
        val default = AlertStyle(
            fillEnabled = true,
            fillColor = Color.GRAY,
            fillOpacity = 0.5,
            strokeEnabled = true,
            strokeColor = Color.BLACK,
            strokeOpacity = 1.0,
            strokeThickness = 1,
            priority = 0.0,
            layerCode = TWCMapSDKAlertLayerType.entries.first(),
            significance = "",
            countryCode = "",
            phenomena = "",
            maxPriority = 0.0,
            nameEn = "",
            nameEs = "",
        )
    }
}
