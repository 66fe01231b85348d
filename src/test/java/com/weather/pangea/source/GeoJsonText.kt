package com.weather.pangea.source

/** A GeoJSON point feature, with the data service's validTime (ms) and expireTimeUTC (s) properties. */
fun point(id: String, lon: Double, lat: Double, validTime: Long? = null, expires: Long? = null): String {
    // Null values are left out, so a point given neither time gets an empty properties object.
    val properties = listOfNotNull(validTime?.let { "\"validTime\":$it" }, expires?.let { "\"expireTimeUTC\":$it" })
    return """{"type":"Feature","id":"$id","geometry":{"type":"Point","coordinates":[$lon,$lat]},""" +
        """"properties":{${properties.joinToString(",")}}}"""
}

fun collection(vararg features: String) = """{"type":"FeatureCollection","features":[${features.joinToString(",")}]}"""
