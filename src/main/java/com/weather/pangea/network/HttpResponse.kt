/*
 * Describes an HTTP response whose body is read with suspend calls; dataBuffer by default is built
 * from readBytes.
 */
package com.weather.pangea.network

import com.weather.pangea.core.DataBuffer
import com.weather.pangea.core.Disposable
import com.weather.pangea.core.toDataBuffer

interface HttpResponse : Disposable {
    val headers: Map<String, String>
    val statusCode: Int
    val message: String
    suspend fun readBytes(): ByteArray
    suspend fun readText(): String
    suspend fun dataBuffer(): DataBuffer = readBytes().toDataBuffer()
    /**
     * True for codes 200 to 299; until leaves out 300.
     */
    val isSuccess: Boolean get() = statusCode in SUCCESS_RANGE

    companion object {
        internal val SUCCESS_RANGE = 200 until 300
    }
}
