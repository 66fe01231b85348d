package com.weather.pangea.core

typealias InputStream = java.io.InputStream

/**
 * Bytes read from a source.
 */
class DataBuffer(val bytes: ByteArray)

/**
 * The array is wrapped as is, so later changes to it show in the buffer.
 */
fun ByteArray.toDataBuffer(): DataBuffer = DataBuffer(this)
