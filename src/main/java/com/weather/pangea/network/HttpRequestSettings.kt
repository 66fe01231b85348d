/*
 * Holds a copy of request options as a comparable value. The secondary constructor turns the
 * headers into a list. equals and hashCode are overridden because a data class would compare the
 * ByteArray body by reference. Here the body is compared by content, so two settings with equal
 * bytes match.
 */
package com.weather.pangea.network

data class HttpRequestSettings(
    val url: String,
    val headers: List<Pair<String, String>>,
    val useCache: Boolean,
    val autoUncompress: Boolean,
    val method: String,
    val body: ByteArray?
) {
    constructor(options: HttpRequestOptions) : this(
        options.url, options.headers.toList(), options.useCache, options.autoUncompress, options.method, options.body
    )
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as HttpRequestSettings
        if (url != other.url) return false
        if (headers != other.headers) return false
        if (useCache != other.useCache) return false
        if (autoUncompress != other.autoUncompress) return false
        if (method != other.method) return false
        // Two null bodies are equal; a null body never equals a non-null one.
        if (body != null) {
            if (other.body == null) return false
            if (!body.contentEquals(other.body)) return false
        } else if (other.body != null) return false
        return true
    }
    override fun hashCode(): Int {
        var result = url.hashCode()
        result = 31 * result + headers.hashCode()
        result = 31 * result + useCache.hashCode()
        result = 31 * result + autoUncompress.hashCode()
        result = 31 * result + method.hashCode()
        // contentHashCode gives 0 for a null body, which keeps hashCode consistent with equals.
        result = 31 * result + body.contentHashCode()
        return result
    }
}
