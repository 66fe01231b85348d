package com.weather.mapsdk.enums

/**
 * The alert categories an alert layer can show. A code is "<category>_Alert", where the category
 * is an Alert element's category in the alert styles resource.
 */
enum class TWCMapSDKAlertLayerType(val code: String) {
    /**
     * Codes must match the style resource's categories exactly; fromCode compares
     * case-sensitively.
     */
    Tornado("Tornado_Alert"),
    SevereThunderstorm("SevereThunderstorm_Alert"),
    FlashFlood("FlashFlood_Alert"),
    WinterStorm("WinterStorm_Alert");

    companion object {
        /** The type with this code, or null when no type has it. */
        fun fromCode(code: String): TWCMapSDKAlertLayerType? = entries.firstOrNull { it.code == code }
    }
}
