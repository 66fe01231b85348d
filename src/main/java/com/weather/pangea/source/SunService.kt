package com.weather.pangea.source

import com.weather.pangea.core.Size
import com.weather.pangea.core.internal.Logger
import com.weather.pangea.data.DataTime
import com.weather.pangea.data.DataTimeInstant
import com.weather.pangea.data.TimeSequence
import com.weather.pangea.data.Validity
import com.weather.pangea.network.HttpClient
import com.weather.pangea.network.HttpRequestOptions
import com.weather.pangea.network.HttpResponse
import java.io.IOException
import java.net.URLEncoder
import kotlinx.datetime.Instant
import org.json.JSONException
import org.json.JSONObject

/**
 * The address of the weather data service that the Sun sources load their times and tiles from.
 * Set it before the sources are used; the map SDK sets it from its options.
 */
var sunBaseUrl: String = DEFAULT_SUN_BASE_URL

/** The address of the production weather data service. */
const val DEFAULT_SUN_BASE_URL = "https://api.example"

/** How often an active Sun source reloads its time series. */
internal const val SUN_REFRESH_MILLIS = 60_000L

/** How many tiles a Sun source keeps cached. */
internal const val SUN_TILE_LIMIT = 256

/** The size of the data service's tiles. */
internal val SUN_TILE_SIZE = Size(256.0, 256.0)

/** The zoom levels the data service has tiles for. */
internal val SUN_ZOOM_RANGE = 0..12

/**
 * Form encoding: a space becomes "+", and reserved characters such as "/" or "&" are
 * percent-escaped.
 */
internal fun String.urlEncoded(): String = URLEncoder.encode(this, "UTF-8")

/**
 * How the data service names a data time in tile requests: its epoch milliseconds, preceded by
 * the run's epoch milliseconds and `_` for a forecast time.
 */
internal fun DataTime?.sunTimeKey(): String = (this as DataTimeInstant).let { time ->
    listOfNotNull(time.runtime, time.instant).joinToString("_") { it.toEpochMilliseconds().toString() }
}

/**
 * Requests [url], handing a successful response to [read].
 *
 * @throws IOException if the request fails or its status is not a success
 */
internal suspend fun <T> HttpClient.readSuccess(url: String, read: suspend (HttpResponse) -> T): T {
    val response = request(HttpRequestOptions(url))
    // The response is disposed whether reading succeeds, throws, or the status check fails.
    try {
        // Turning a failed status into an IOException lets callers handle network and status
        // failures with one catch.
        if (!response.isSuccess) throw IOException("$url answered ${response.statusCode} ${response.message}")
        return read(response)
    } finally {
        response.dispose()
    }
}

/**
 * Loads a time series answer, `{"sequences":[{"runtime":<ms or null>,"times":[<ms>, ...]}, ...]}`,
 * into sequences whose times have [validity]; null, logged under [tag], when the request or the
 * answer fails.
 */
internal suspend fun HttpClient.loadSunSequences(url: String, validity: Validity, tag: String): List<TimeSequence>? =
    try {
        // A missing "sequences" or "times" key, or a non-numeric time, throws JSONException and is
        // caught below.
        readSuccess(url) { response ->
            val sequences = JSONObject(response.readText()).getJSONArray("sequences")
            (0 until sequences.length()).map { index ->
                val sequence = sequences.getJSONObject(index)
                // A JSON null runtime gives a sequence without a run. Its times then have no run
                // part in [sunTimeKey].
                val runtime = if (sequence.isNull("runtime")) null else Instant.fromEpochMilliseconds(sequence.getLong("runtime"))
                val times = sequence.getJSONArray("times")
                // Sorted latest first, whatever order the service sent.
                TimeSequence(runtime, (0 until times.length()).map {
                    DataTimeInstant(Instant.fromEpochMilliseconds(times.getLong(it)), validity, runtime)
                }.sortedDescending())
            }
        }
    } catch (e: IOException) {
        // Returning null leaves the caller's current times untouched. The next refresh tries
        // again.
        Logger.v(tag) { "Times not loaded from $url: $e" }
        null
    } catch (e: JSONException) {
        Logger.v(tag) { "Times not read from $url: $e" }
        null
    }
