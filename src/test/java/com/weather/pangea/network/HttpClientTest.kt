/*
 * Tests HttpClient against an in-process HttpServer on a loopback port. /echo returns the method,
 * the X-Key header and the body, plus a non-ASCII character, encoded as ISO-8859-1. /gzip serves a
 * precompressed body, /missing answers 404, and /slow blocks until released. The /echo and
 * /missing handlers count hits, so cache use can be checked. The tests cover response fields,
 * charset decoding, caching keyed by HttpRequestSettings, gzip handling, the rule that failures
 * are not cached, and disconnection on cancel.
 */
package com.weather.pangea.network

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class HttpClientTest {
    /**
     * Port 0 lets the system pick a free port, which url reads back from the bound address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val hits = AtomicInteger()
    private val slowArrived = CountDownLatch(1)
    private val slowRelease = CountDownLatch(1)
    /**
     * Closing the GZIPOutputStream writes the gzip trailer before the bytes are taken.
     */
    private val zipped = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write("unzipped".toByteArray()) } }.toByteArray()

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    /**
     * Headers must be added before sendResponseHeaders, which also fixes the body length. Closing
     * the body ends the exchange.
     */
    private fun HttpExchange.respond(status: Int, body: ByteArray, vararg headers: Pair<String, String>) {
        headers.forEach { (name, value) -> responseHeaders.add(name, value) }
        sendResponseHeaders(status, body.size.toLong())
        responseBody.use { it.write(body) }
    }

    @Before
    fun start() {
        server.createContext("/echo") { exchange ->
            hits.incrementAndGet()
            val text = "${exchange.requestMethod} ${exchange.requestHeaders.getFirst("X-Key")} ${exchange.requestBody.readBytes().decodeToString()} é"
            // é is a single byte in ISO-8859-1, so reading it back as é depends on the client
            // honouring the Content-Type charset.
            exchange.respond(200, text.toByteArray(Charsets.ISO_8859_1), "Content-Type" to "text/plain; charset=ISO-8859-1")
        }
        server.createContext("/gzip") { it.respond(200, zipped, "Content-Encoding" to "gzip") }
        server.createContext("/missing") {
            hits.incrementAndGet()
            it.respond(404, "nope".toByteArray())
        }
        server.createContext("/slow") {
            slowArrived.countDown()
            slowRelease.await()
            it.respond(200, ByteArray(0))
        }
        // A thread pool lets the blocked /slow handler wait without holding up the other handlers.
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    @After
    fun stop() {
        // The latch is released first so a blocked /slow handler can return before the server
        // stops.
        slowRelease.countDown()
        server.stop(0)
    }

    @Test
    fun requestsAndCachesResponses() = runBlocking {
        val client = HttpClient()
        fun options(useCache: Boolean = true, body: String = "hi") =
            HttpRequestOptions(url("/echo"), mapOf("X-Key" to "k"), useCache, method = "POST", body = body.toByteArray())

        val response = client.request(options())
        assertEquals(listOf(200, true, "POST k hi é"), listOf(response.statusCode, response.isSuccess, response.readText()))
        // The server sent "Content-Type", yet the lookup uses the lower-case name.
        assertEquals("text/plain; charset=ISO-8859-1", response.headers["content-type"])

        // Settings with an equal body are the same cache key, so only other settings reach the server.
        assertEquals(HttpRequestSettings(options()), HttpRequestSettings(options()))
        assertEquals(HttpRequestSettings(options()).hashCode(), HttpRequestSettings(options()).hashCode())
        assertNotEquals(HttpRequestSettings(options()), HttpRequestSettings(options(body = "ho")))
        assertEquals("POST k hi é", client.request(options()).readText())
        // The second identical request is answered from the cache.
        assertEquals(1, hits.get())
        assertEquals("POST k ho é", client.request(options(body = "ho")).readText())
        client.request(options(useCache = false))
        // The new body and the uncached request each reach the server, taking the count from 1 to
        // 3.
        assertEquals(3, hits.get())

        assertEquals("unzipped", client.request(HttpRequestOptions(url("/gzip"))).readText())
        // With autoUncompress off, the raw gzip bytes come back unchanged.
        assertArrayEquals(zipped, client.request(HttpRequestOptions(url("/gzip"), autoUncompress = false)).dataBuffer().bytes)

        val missing = client.request(HttpRequestOptions(url("/missing"), useCache = true))
        assertEquals(listOf(404, false, "nope"), listOf(missing.statusCode, missing.isSuccess, missing.readText()))
        missing.dispose()
        assertTrue(missing.isDisposed)
        // Failed responses are not cached.
        client.request(HttpRequestOptions(url("/missing"), useCache = true))
        // Both 404 requests reached the server, adding two hits to the earlier three.
        assertEquals(5, hits.get())
    }

    @Test
    fun cancellingTheRequestDisconnects() = runBlocking {
        // The request runs on the Default dispatcher, so the runBlocking thread stays free to wait
        // and cancel.
        val request = launch(Dispatchers.Default) { HttpClient().request(HttpRequestOptions(url("/slow"))) }
        // Cancelling only after the server has the request makes sure a live connection is what
        // gets cancelled.
        assertTrue(slowArrived.await(5, TimeUnit.SECONDS))

        request.cancel()
        // The server never answers, so the request ends only because the connection was closed.
        withTimeout(5_000) { request.join() }
        assertTrue(request.isCancelled)
    }
}
