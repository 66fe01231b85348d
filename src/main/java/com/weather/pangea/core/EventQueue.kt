/*
 * Delivers values to onNext one at a time. Values added during a delivery are queued and drained
 * in order before the first add returns. A completion requested mid-delivery waits until draining
 * ends, and later adds are ignored.
 */
package com.weather.pangea.core

internal class EventQueue(
        private val onNext: (Any) -> Unit,
        private val onComplete: () -> Unit
) {
    private val queue = mutableListOf<Any>()

    private var isComplete = false
    private var isProcessing = false

    internal fun add(value: Any) {
        if (isComplete) return
        if (!isProcessing) {
            isProcessing = true
            onNext(value)
            processQueue()
            // When complete() was called during delivery, onComplete fires here instead.
            if (isComplete) onComplete()
        } else {
            queue += value
        }
    }

    internal fun complete() {
        this.isComplete = true
        if (!isProcessing) onComplete()
    }

    private fun processQueue() {
        while (queue.isNotEmpty()) {
            drainQueue().forEach(onNext)
        }
        isProcessing = false
    }

    private fun drainQueue(): List<Any> = queue.toList().also { queue.clear() }
}
