package com.weather.pangea.network

import com.weather.pangea.core.Cache
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.TreeMap
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive

/**
 * The engine's HTTP client, over the platform's [HttpURLConnection].
 *
 * Responses are read whole on [Dispatchers.IO]. Successful responses to requests with
 * [HttpRequestOptions.useCache] are kept in memory, keyed by their [HttpRequestSettings], up to
 * [cacheSize] responses, least recently used first out.
 *
 * @param cacheSize the most responses the memory cache holds
 * @param timeoutMillis the connect and read timeout
 */
class HttpClient(cacheSize: Int = 100, private val timeoutMillis: Int = 30_000) {
    /**
     * Shared by concurrent requests, so every read and write holds its lock.
     */
    private val cache = Cache(cacheSize)

    /**
     * Sends the request and reads its response, or answers from the cache. Any status counts as a
     * response; check [HttpResponse.isSuccess]. Cancelling the calling coroutine disconnects.
     *
     * @throws IOException if the request could not be made or its response could not be read
     */
    suspend fun request(options: HttpRequestOptions): HttpResponse {
        val settings = HttpRequestSettings(options)
        if (settings.useCache) {
            (synchronized(cache) { cache[settings] } as ResponseData?)?.let { return BufferedHttpResponse(it) }
        }
        // openConnection does not connect yet; the exchange below connects, on the IO dispatcher.
        val connection = URL(settings.url).openConnection() as HttpURLConnection
        val data = coroutineScope {
            // Blocking I/O runs on Dispatchers.IO, while the caller waits in await and so can
            // react to cancellation.
            val exchange = async(Dispatchers.IO) {
                try {
                    connection.exchange(settings)
                } catch (e: IOException) {
                    // A disconnect made by cancellation ends the blocked read with an IOException.
                    ensureActive()
                    throw e
                }
            }
            try {
                exchange.await()
            } catch (e: CancellationException) {
                // Disconnecting unblocks the read on the IO thread. coroutineScope then waits for
                // that child to end before rethrowing.
                connection.disconnect()
                throw e
            }
        }
        // Responses outside the success range are never cached, so a retry reaches the server
        // again.
        if (settings.useCache && data.statusCode in HttpResponse.SUCCESS_RANGE) {
            synchronized(cache) { cache.add(settings, data) }
        }
        return BufferedHttpResponse(data)
    }

    private fun HttpURLConnection.exchange(settings: HttpRequestSettings): ResponseData {
        connectTimeout = timeoutMillis
        readTimeout = timeoutMillis
        requestMethod = settings.method
        settings.headers.forEach { (name, value) -> addRequestProperty(name, value) }
        settings.body?.let { body ->
            doOutput = true
            outputStream.use { it.write(body) }
        }
        // Reading responseCode sends the request and reads the status line.
        val statusCode = responseCode
        // Case-insensitive keys, so lookups such as Content-Encoding match however the server
        // spells them.
        val headers = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
        // HttpURLConnection lists the status line under a null name, which is skipped. Repeated
        // headers are joined with commas.
        headerFields.forEach { (name, values) -> if (name != null) headers[name] = values.joinToString(", ") }
        // From status 400 the body is on errorStream, which may be null; that gives an empty body.
        var body = (if (statusCode < 400) inputStream else errorStream)?.use { it.readBytes() } ?: ByteArray(0)
        // An empty body is left as is, since GZIPInputStream fails on empty input.
        if (settings.autoUncompress && headers["Content-Encoding"].equals("gzip", ignoreCase = true) && body.isNotEmpty()) {
            body = GZIPInputStream(body.inputStream()).use { it.readBytes() }
        }
        return ResponseData(statusCode, responseMessage.orEmpty(), headers, body)
    }
}

/**
 * A response as read from the connection.
 */
private class ResponseData(
    val statusCode: Int,
    val message: String,
    val headers: Map<String, String>,
    val body: ByteArray
)

/**
 * A response read whole; disposing it drops the body.
 */
private class BufferedHttpResponse(private var data: ResponseData?) : HttpResponse {
    /**
     * Reading the body after dispose throws IllegalStateException.
     */
    private val read: ResponseData get() = checkNotNull(data) { "The response was disposed" }

    /**
     * Headers, status and message are read at construction, so they stay readable after dispose.
     */
    override val headers: Map<String, String> = read.headers
    override val statusCode: Int = read.statusCode
    override val message: String = read.message
    override val isDisposed: Boolean get() = data == null

    /**
     * Returns a copy, so callers cannot change the body shared with the cache and later reads.
     */
    override suspend fun readBytes(): ByteArray = read.body.copyOf()

    /**
     * Decodes the body with the charset named by the Content-Type header, UTF-8 by default.
     */
    override suspend fun readText(): String {
        // Example: "application/json; charset=utf-8; x" gives "utf-8". A header with no charset
        // gives an empty name, which means UTF-8.
        val name = headers["Content-Type"]?.substringAfter("charset=", "")?.substringBefore(';')?.trim()
        return String(read.body, if (name.isNullOrEmpty()) Charsets.UTF_8 else charset(name))
    }

    override fun dispose() {
        data = null
    }
}
