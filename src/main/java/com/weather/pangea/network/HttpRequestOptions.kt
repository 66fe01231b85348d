package com.weather.pangea.network

/**
 * What [HttpClient.request] sends.
 *
 * @param url the address to request
 * @param headers request headers, by name
 * @param useCache true to answer from, and keep successful responses in, the client's memory cache
 * @param autoUncompress true to unzip a gzip-encoded response body
 * @param method the HTTP method
 * @param body the request body, if any
 */
class HttpRequestOptions(
    val url: String,
    val headers: Map<String, String> = emptyMap(),
    val useCache: Boolean = false,
    val autoUncompress: Boolean = true,
    val method: String = "GET",
    val body: ByteArray? = null
)
