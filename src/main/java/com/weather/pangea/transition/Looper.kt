package com.weather.pangea.transition

import android.os.Handler
import android.view.Choreographer
import com.weather.pangea.core.Disposable
import com.weather.pangea.time.TimeSpan

/**
 * Calls its tick block repeatedly on the Android main looper from [start] until disposed.
 */
interface Looper : Disposable {
    fun start()
}

/**
 * A looper that ticks every [rate], or null when [rate] is not a positive span.
 */
fun createRateLooper(rate: TimeSpan, onTick: () -> Unit): Looper? {
    // A zero or negative rate gives no looper, so callers must handle null.
    if (rate <= TimeSpan.ZERO) return null
    // A positive rate under 1 ms rounds down to 0 whole milliseconds and is kept at 1 ms.
    return RateLooper(rate.inWholeMilliseconds.coerceAtLeast(1), onTick)
}

/**
 * A looper that ticks on every display frame.
 */
fun createSystemLooper(onTick: () -> Unit): Looper = SystemLooper(onTick)

private fun mainHandler() = Handler(android.os.Looper.getMainLooper())

private class RateLooper(private val rateMs: Long, private val onTick: () -> Unit) : Looper {
    private val handler = mainHandler()

    override var isDisposed = false
        private set

    private val tick = object : Runnable {
        override fun run() {
            onTick()
            // The tick block may dispose this looper, which ends the repeats.
            if (!isDisposed) handler.postDelayed(this, rateMs)
        }
    }

    override fun start() {
        // Starting after dispose posts nothing.
        if (!isDisposed) handler.postDelayed(tick, rateMs)
    }

    override fun dispose() {
        isDisposed = true
        // Drops a pending tick; a tick already running sees isDisposed and does not repost.
        handler.removeCallbacks(tick)
    }
}

private class SystemLooper(private val onTick: () -> Unit) : Looper {
    private val handler = mainHandler()

    override var isDisposed = false
        private set

    private val frameCallback = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            onTick()
            // Posting again from each frame keeps one callback per display frame until disposed.
            if (!isDisposed) Choreographer.getInstance().postFrameCallback(this)
        }
    }

    // The choreographer belongs to the main thread, so the first frame callback is posted from it.
    private val register = Runnable {
        if (!isDisposed) Choreographer.getInstance().postFrameCallback(frameCallback)
    }

    override fun start() {
        // The choreographer is reached only from the posted runnable, which runs on the main
        // thread.
        handler.post(register)
    }

    override fun dispose() {
        isDisposed = true
        handler.removeCallbacks(register)
        // Disposal may happen off the main thread; a pending frame then sees isDisposed and stops.
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            Choreographer.getInstance().removeFrameCallback(frameCallback)
        }
    }
}
