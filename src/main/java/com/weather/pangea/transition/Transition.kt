package com.weather.pangea.transition

import com.weather.pangea.core.Disposable
import com.weather.pangea.core.TriggerableEventSource
import com.weather.pangea.core.createEventSource
import com.weather.pangea.time.TimeSpan
import com.weather.pangea.time.currentTime
import com.weather.pangea.time.minus
import com.weather.pangea.time.timeSpanFrom

import kotlinx.datetime.Instant

/**
 * Class for handling interpolation between values on change. The interpolation is done between
 * key frames.
 *
 * @param T the value being interpolated
 * @param startValue the initial value that is to be animated
 * @param keyFrames the key frames that are to transition the value
 * @param interpolator the function used to interpolate between key frame values
 * @param isReversed whether the transition plays in reverse
 * @param playRate the minimum time between interpolation updates
 * @param onChange lambda to call on every interpolated value
 */
class Transition<T : Any>(
  private val startValue: T,
  private val keyFrames: List<KeyFrame<T>>,
  private val interpolator: Interpolate<T>,
  private val isReversed: Boolean = false,
  private val playRate: TimeSpan?,
  private val onChange: (T) -> Unit,
) : Disposable {

  companion object {
    private val ONE_HUNDRED_TWENTY_FPS = TimeSpan(milliseconds = 8)
    val SIXTY_FPS = TimeSpan(milliseconds = 16)
    private val THIRTY_FPS = TimeSpan(milliseconds = 32)

    private val transitions = TransitionGroup()
    var tickRate: TimeSpan? = SIXTY_FPS
      private set
    private var looper: Looper? = null

    /**
     * Creates a looper to ticks transition
     */
    private fun loop() {
      // Transitions have ability to become active again and so we process our updated transitions
      // prior to deciding if we still have any transitions to animate.
      transitions.processPending()
      // Only one looper runs at a time; none is started while nothing is queued.
      if (!transitions.isEmpty()) {
        val func = fun() {
          // Each tick folds in pending changes first; the looper stops once empty, but this tick
          // still runs the update.
          transitions.processPending()
          if (transitions.isEmpty()) {
            looper?.dispose()
            looper = null
          }
          transitions.update(currentTime)
        }

        looper = if (tickRate != null) {
          // Falls back to the system looper when no rate looper can be made.
          createRateLooper(tickRate ?: SIXTY_FPS, func) ?: createSystemLooper(func)
        } else {
          createSystemLooper(func)
        }

        // Start looping
        looper?.start()
      }
    }

    /**
     * Internally adds a transition to the list of transitions to animate upon the next tick
     */
    private fun Transition<*>.add() {
      transitions += this
      // A null looper means looping has stopped, so the first add after that restarts it.
      if (looper == null) {
        loop()
      }
    }

    /**
     * Internally removes a transition from the list of transitions to animate upon the next tick
     */
    private fun Transition<*>.remove() {
      transitions -= this
    }
  }

  /**
   * Total of all key frame spans in milliseconds; frames of 100 and 200 ms give 300 ms.
   */
  private val duration = TimeSpan(milliseconds = keyFrames.map { it.span.inWholeMilliseconds }.sum())

  /**
   * Reversed transitions end at zero, forward ones at the full duration.
   */
  private val hasEnded: Boolean get() = elapsed == endOfTransition
  private val endOfTransition: TimeSpan get() = if (_isReversed) TimeSpan.ZERO else duration
  private var loopingEnabled: Boolean = false
  private var autoFlip = false
  private var _isReversed = isReversed
  var isPlaying: Boolean = false
    private set
  private val resumedSource: TriggerableEventSource<Unit> = createEventSource()
  private val startedSource: TriggerableEventSource<Unit> = createEventSource()
  private val stoppedSource: TriggerableEventSource<Unit> = createEventSource()
  private var lastModifiedTime: Instant = Instant.DISTANT_PAST
  private var elapsed = TimeSpan(milliseconds = 0)
  private var timeOfLastUpdate: Instant = currentTime

  private var disposed: Boolean = false

  override val isDisposed: Boolean get() = disposed

  init {
    if (keyFrames.isEmpty()) {
      throw IllegalArgumentException("Transition must have at least one KeyFrame")
    }
  }

  /**
   * Enables or disables restarting the transition once it reaches its end.
   */
  fun setLoopingEnabled(loopingEnabled: Boolean) {
    this.loopingEnabled = loopingEnabled
  }

  /**
   * Updates the current transition.
   *
   * @param now time at which the update was made
   */
  internal fun update(now: Instant) {
    if (playRate != null) {
      // With a playRate set, updates closer together than it are skipped and the update time is
      // kept.
      if (timeSpanFrom(timeOfLastUpdate, now) < playRate) {
        return
      }
    }
    timeOfLastUpdate = now

    // Elapsed time is clamped to the duration, then mirrored when reversed: 100 ms into a 300 ms
    // reversed run gives 200 ms.
    elapsed = timeSpanFrom(now, lastModifiedTime).coerceAtMost(duration).let {
      if (_isReversed) {
        duration - it
      } else {
        it
      }
    }

    var completeTimeSpan = TimeSpan(milliseconds = 0)
    var finalTimeSpan = elapsed

    var currentKeyFrameNum = 0

    for ((index, keyFrame) in keyFrames.withIndex()) {
      completeTimeSpan += keyFrame.span
      // Uses > so a time exactly at a key frame's end stays in that frame with progress 1.
      if (elapsed > completeTimeSpan) {
        finalTimeSpan -= keyFrame.span
        continue
      }

      currentKeyFrameNum = index
      break
    }

    // Progress within the current key frame, from 0 to 1; a zero-length key frame divides by zero
    // here.
    val progress = finalTimeSpan.inWholeMilliseconds / keyFrames[currentKeyFrameNum].span.inWholeMilliseconds.toDouble()

    // The first key frame interpolates from startValue, later ones from the previous key frame's
    // value.
    val startFrameValue = if (currentKeyFrameNum == 0) {
      startValue
    } else {
      keyFrames[currentKeyFrameNum - 1].value
    }

    onChange(interpolator(startFrameValue, keyFrames[currentKeyFrameNum].value, keyFrames[currentKeyFrameNum].easing(progress)))

    if (hasEnded) {
      if (autoFlip) {
        // Flipping direction moves the end point, so elapsed is reset to the new end to start from
        // there.
        _isReversed = !_isReversed
        elapsed = endOfTransition
      }
      if (loopingEnabled) {
        elapsed = endOfTransition
        // Restarting the clock makes the next update begin the pass from zero elapsed.
        lastModifiedTime = currentTime
      } else {
        stop()
      }
    }
  }

  /**
   * Starts the transition.
   */
  fun start() {
    if (isDisposed) {
      throw IllegalStateException("Transition can't be started since it's already disposed")
    }

    if (isPlaying) {
      return
    }

    isPlaying = true
    lastModifiedTime = currentTime
    elapsed = TimeSpan(milliseconds = 0)
    add()

    startedSource.trigger(Unit)
  }

  /**
   * Resumes the transition.
   */
  fun resume() {
    if (isDisposed) {
      throw IllegalStateException("Transition can't be resumed since it's already disposed")
    }

    if (isPlaying) {
      return
    }

    isPlaying = true
    // A transition stopped at its end restarts from the start; otherwise the clock is backdated by
    // the time already run (elapsed is mirrored when reversed) so it carries on.
    lastModifiedTime = if (hasEnded) currentTime else currentTime - (if (_isReversed) duration - elapsed else elapsed)
    add()
    resumedSource.trigger(Unit)
  }

  /**
   * Stops the current transition.
   */
  fun stop() {
    if (isDisposed) {
      throw IllegalStateException("Transition can't be stopped since it's already disposed")
    }

    isPlaying = false
    // Removal is only queued; the group drops it on the next pending pass.
    remove()

    stoppedSource.trigger(Unit)
  }

  override fun dispose() {
    if (!isDisposed) {
      stop()
      disposed = true
    }
  }
}
