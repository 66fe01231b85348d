// A local stand-in for the weather data service that the Sun sources load from: a small HTTP
// server on 127.0.0.1 serving the time series and tiles of the products found in a data folder.
package com.weather.dataservice

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.sinh

/**
 * Serves the products in [dataDir], laid out as
 * - `<product>/<time>/<z>/<x>/<y>.png`: one raster tile, or `<product>/<time>/tile.png`: the image
 *   of every tile of that time;
 * - `<product>/<time>/features.geojson`: a FeatureCollection, cut per requested tile by the bounds
 *   of each feature's geometry;
 * where `<time>` is the epoch milliseconds of the data time, or `<runtime>_<time>` for a forecast
 * run (the times of one run form one sequence).
 *
 * Every request needs a non-empty `apiKey` query parameter (401 otherwise); anything missing is 404.
 * - `GET /v2/<api>/<product>/series` answers
 *   `{"sequences":[{"runtime":<ms or null>,"times":[<ms>, ...]}, ...]}`, latest run and time first;
 * - `GET /v2/<api>/<product>/<z>/<x>/<y>.png?t=<time>` answers the raster tile;
 * - `GET /v2/<api>/<product>/<z>/<x>/<y>.geojson?t=<time>` answers the features in the tile.
 */
class LocalDataService private constructor(private val dataDir: File, private val server: HttpServer) {
    /** The address to give the sources, e.g. `http://127.0.0.1:40123`. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    fun stop() {
        server.stop(0)
    }

    private fun handle(exchange: HttpExchange) {
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val path = exchange.requestURI.path.removePrefix("/v2/").split('/').drop(1)
        val (status, type, body) = when {
            query["apiKey"].isNullOrEmpty() -> Triple(401, "text/plain", "Missing apiKey".toByteArray())
            path.size == 2 && path[1] == "series" -> series(File(dataDir, path[0]))
            path.size == 4 -> tile(File(dataDir, path[0]), query["t"].orEmpty(), path[1], path[2], path[3])
            else -> null
        } ?: NOT_FOUND
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun series(product: File): Triple<Int, String, ByteArray>? {
        val folders = product.listFiles { file -> file.isDirectory }?.map { it.name } ?: return null
        val runs = folders.groupBy { it.substringBefore('_', "").toLongOrNull() }
        val sequences = JSONArray()
        runs.keys.sortedByDescending { it ?: Long.MAX_VALUE }.forEach { runtime ->
            val times = runs.getValue(runtime).map { it.substringAfter('_').toLong() }.sortedDescending()
            sequences.put(JSONObject().put("runtime", runtime ?: JSONObject.NULL).put("times", JSONArray(times)))
        }
        return Triple(200, "application/json", JSONObject().put("sequences", sequences).toString().toByteArray())
    }

    private fun tile(product: File, time: String, z: String, x: String, file: String): Triple<Int, String, ByteArray>? {
        val folder = File(product, time).takeIf { time.isNotEmpty() && it.isDirectory } ?: return null
        val y = file.substringBefore('.')
        return when (file.substringAfter('.')) {
            "png" -> listOf(File(folder, "$z/$x/$y.png"), File(folder, "tile.png")).firstOrNull { it.isFile }
                ?.let { Triple(200, "image/png", it.readBytes()) }
            "geojson" -> File(folder, "features.geojson").takeIf { it.isFile }?.let {
                val bounds = tileBounds(x.toInt(), y.toInt(), z.toInt())
                val all = JSONObject(it.readText()).getJSONArray("features")
                val cut = JSONArray()
                for (i in 0 until all.length()) {
                    val feature = all.getJSONObject(i)
                    val geometry = feature.optJSONObject("geometry") ?: continue
                    if (intersects(bounds, coordinateBounds(geometry.get("coordinates")))) cut.put(feature)
                }
                val answer = JSONObject().put("type", "FeatureCollection").put("features", cut)
                Triple(200, "application/geo+json", answer.toString().toByteArray())
            }
            else -> null
        }
    }

    companion object {
        private val NOT_FOUND = Triple(404, "text/plain", "Not found".toByteArray())

        /** Starts the service over [dataDir] on a free port of 127.0.0.1. */
        fun start(dataDir: File): LocalDataService {
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            val service = LocalDataService(dataDir, server)
            server.createContext("/v2/") { exchange ->
                try {
                    service.handle(exchange)
                } finally {
                    exchange.close()
                }
            }
            server.start()
            return service
        }

        /** West, south, east, north of a Web Mercator (XYZ) tile. */
        private fun tileBounds(x: Int, y: Int, z: Int): DoubleArray {
            val count = (1 shl z).toDouble()
            fun latitude(row: Int) = Math.toDegrees(atan(sinh(PI * (1 - 2 * row / count))))
            return doubleArrayOf(x / count * 360 - 180, latitude(y + 1), (x + 1) / count * 360 - 180, latitude(y))
        }

        /** West, south, east, north of all the positions in GeoJSON [coordinates]. */
        private fun coordinateBounds(coordinates: Any): DoubleArray {
            val bounds = doubleArrayOf(Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE)
            fun visit(value: Any) {
                val array = value as JSONArray
                if (array.length() > 0 && array.get(0) is Number) {
                    val lon = array.getDouble(0)
                    val lat = array.getDouble(1)
                    bounds[0] = minOf(bounds[0], lon); bounds[1] = minOf(bounds[1], lat)
                    bounds[2] = maxOf(bounds[2], lon); bounds[3] = maxOf(bounds[3], lat)
                } else {
                    for (i in 0 until array.length()) visit(array.get(i))
                }
            }
            visit(coordinates)
            return bounds
        }

        private fun intersects(a: DoubleArray, b: DoubleArray) =
            a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3]
    }
}
