package com.weather.pangea.time

import android.os.Handler
import android.os.Looper
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.Round
import com.weather.pangea.core.createEventSource
import kotlinx.datetime.Instant

/**
 * Payload of [Animator.timeChanged]: the animator's new [time].
 */
data class TimeChangedEvent(val time: Instant)

/**
 * Payload of [Animator.dwellRateChanged]: the new dwell rate, or null when there is none.
 */
data class DwellRateChangedEvent(val value: TimeSpan?)

/**
 * Plays a storyboard of frames on the Android main looper. Frames are numbered from 1 to [length];
 * the time shown at a frame is [startTime] plus the storyboard's time for that frame.
 */
class Animator {
    /**
     * One frame over a zero span, so length is 1 and time equals startTime until a storyboard is
     * set.
     */
    private val board = StoryBoard(listOf(FrameSpan(1, TimeSpan())))

    private val timeSource = createEventSource<TimeChangedEvent>()
    private val frameSource = createEventSource<Int>()
    private val lengthSource = createEventSource<Int>()
    private val dwellRateSource = createEventSource<DwellRateChangedEvent>()
    private val startedSource = createEventSource<Unit>()
    private val stoppedSource = createEventSource<Unit>()

    /** Fires with the new time whenever the start time, the storyboard or the frame moves it. */
    val timeChanged: EventSource<TimeChangedEvent> get() = timeSource

    /** Fires with the playhead's new frame. */
    val frameChanged: EventSource<Int> get() = frameSource

    val dwellRateChanged: EventSource<DwellRateChangedEvent> get() = dwellRateSource

    val started: EventSource<Unit> get() = startedSource

    val stopped: EventSource<Unit> get() = stoppedSource

    /**
     * Whether the owner may slide the storyboard along with its sources' times; whoever sets the
     * storyboard and start time itself turns this off.
     */
    var slidingEnabled: Boolean = true

    /** The time of the storyboard's first frame. */
    var startTime: Instant = currentTime
        set(value) {
            field = value
            updateTime()
        }

    /**
     * The frame groups that make up the loop; a list without any frame is rejected.
     */
    var storyBoard: List<FrameSpan>
        get() = board.frameSpans
        set(value) {
            board.frameSpans = value
        }

    /** How long each frame shows while playing. */
    var playRate: TimeSpan = TimeSpan(milliseconds = 150)

    /** How much longer the last frame shows before the loop starts again. */
    var dwellRate: TimeSpan? = null
        set(value) {
            // Setting an equal value, including null again, fires nothing.
            if (field == value) return
            field = value
            dwellRateSource.trigger(DwellRateChangedEvent(value))
        }

    /** The number of frames in the storyboard. */
    val length: Int get() = board.frameCount

    /** The time at the playhead's frame. */
    val time: Instant get() = startTime + board.calculateTimeForFrame(playhead.frame).duration

    var isPlaying: Boolean = false
        private set

    val playhead = Playhead()

    /**
     * Declared after playhead on purpose: the time getter reads playhead.frame, which would still
     * be null if playhead were declared below.
     */
    private var lastTime: Instant = time

    private var lastLength: Int = length

    private var handler: Handler? = null

    private val tick = object : Runnable {
        override fun run() {
            // The loop wraps from the last frame back to the first.
            playhead.move(if (playhead.frame >= length) 1 else playhead.frame + 1)
            scheduleTick()
        }
    }

    /**
     * On every storyboard change, lengthChanged fires only if the count differs. A playhead past
     * the new end is pulled back by move, which updates the time itself; otherwise only the time
     * is rechecked.
     */
    init {
        board.framesChanged.subscribe {
            if (length != lastLength) {
                lastLength = length
                lengthSource.trigger(length)
            }
            if (playhead.frame > length) {
                playhead.move(length)
            } else {
                updateTime()
            }
        }
    }

    /**
     * The frame shown at [time], rounded by [round] when it falls between frames.
     */
    fun findFrame(time: Instant, round: Round): Int =
        board.findFrame((time - startTime).inWholeMilliseconds, round)

    /**
     * Starts stepping through the frames, one every [playRate], resting [dwellRate] longer on the
     * last frame.
     */
    fun play() {
        // A second tick chain would step the frames twice as often, so repeated play calls do
        // nothing.
        if (isPlaying) return
        isPlaying = true
        scheduleTick()
        startedSource.trigger(Unit)
    }

    /**
     * Stops playing; the playhead stays on its frame.
     */
    fun stop() {
        if (!isPlaying) return
        isPlaying = false
        // The tick reposts itself, so it has to be removed or playing would go on.
        handler?.removeCallbacks(tick)
        stoppedSource.trigger(Unit)
    }

    private fun scheduleTick() {
        // Made on the first tick and reused, so stop removes callbacks from the same handler.
        val handler = handler ?: Handler(Looper.getMainLooper()).also { handler = it }
        var delay = playRate.inWholeMilliseconds
        // Only a tick leaving the last frame waits longer. Example: a 150 ms play rate with a 500
        // ms dwell shows the last frame for 650 ms.
        if (playhead.frame >= length) {
            delay += dwellRate?.inWholeMilliseconds ?: 0
        }
        handler.postDelayed(tick, delay)
    }

    private fun updateTime() {
        val time = time
        // Frames that share a time, such as those of a zero span, fire no time event.
        if (time != lastTime) {
            lastTime = time
            timeSource.trigger(TimeChangedEvent(time))
        }
    }

    /**
     * The position of the animator in its storyboard.
     */
    inner class Playhead internal constructor() {
        /** The current frame, from 1 to the animator's length. */
        var frame: Int = 1
            private set

        /** Fires with the new number of frames whenever the storyboard's frame count changes. */
        val lengthChanged: EventSource<Int> get() = lengthSource

        /**
         * Moves to [frame], kept within the storyboard's frames.
         */
        fun move(frame: Int) {
            // Example with 5 frames: move(0) goes to 1 and move(9) goes to 5. Moving to the
            // current frame fires nothing.
            val target = frame.coerceIn(1, length)
            if (target == this.frame) return
            this.frame = target
            // The time event fires before the frame event, so frame listeners already see the new
            // time.
            updateTime()
            frameSource.trigger(target)
        }
    }
}
