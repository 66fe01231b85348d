package com.weather.pangea.time

import com.weather.pangea.core.EventSource
import com.weather.pangea.core.Round
import com.weather.pangea.core.TriggerableEventSource
import com.weather.pangea.core.createEventSource

/**
 * Describes how time spans are organized in a storyboard.
 *
 * @param frameSpans The frame spans that make up the storyboard
 */
class StoryBoard(frameSpans: List<FrameSpan>) {
  internal var frameSpans = frameSpans
    set(value) {
      // Rejects lists with no frames at all, such as an empty list or all spans at zero frames, so
      // frame lookups always find a span.
      if (value.none { it.frames != 0 }) {
        throw IllegalArgumentException("Cannot have storyboard without any frames")
      }

      field = value
      _framesChanged.trigger(Unit)
    }

  private val _framesChanged: TriggerableEventSource<Unit> = createEventSource()
  internal val framesChanged: EventSource<Unit> get() = _framesChanged

  init {
    // The constructor's spans go through the setter's check too.
    this.frameSpans = frameSpans
  }

  /**
   * @returns the number of frames in the storyboard
   */
  internal val frameCount: Int get() = frameSpans.sumOf { it.frames }

  /**
   * Calculates the amount of time a theoretical playhead would have traveled when arriving at a given frame.
   *
   * @param frame the frame to return the calculated time span for
   * @return the time it would take to go from the first frame to the given frame
   */
  internal fun calculateTimeForFrame(frame: Int): TimeSpan {
    // Frames past the end clamp to the last frame, so a later span is always found and the forced
    // non-null below holds.
    var remainingFrames = frame.coerceAtMost(frameCount)
    var accumulatedTime: Long = 0
    var targetSpan: FrameSpan? = null
    for (span in frameSpans) {
      // Uses >= so a frame on a span boundary resolves inside the earlier span, e.g. spans of 3
      // and 2 frames with frame 3 give all of the first span's time.
      if (span.frames >= remainingFrames) {
        targetSpan = span
        break
      } else {
        remainingFrames -= span.frames
        accumulatedTime += span.span.inWholeMilliseconds
      }
    }

    return TimeSpan(milliseconds = accumulatedTime + targetSpan!!.getTimeForFrameMs(remainingFrames))
  }

  /**
   * Finds the frame that corresponds to a given time.
   *
   * @param time the time to find the correct frame for
   * @param round the rounding mode to use if time doesn't correspond directly to a frame.
   *
   * @return the frame for the given time
   */
  internal fun findFrame(time: Long, round: Round): Int {
    var currentFrame = 0
    var startOfLastFrame: Long = 0
    var startOfCurrentFrame: Long = 0

    frameSpans.forEach { span ->
      val endOfCurrentFrame = startOfCurrentFrame + span.span.inWholeMilliseconds
      if (span.frames > 0) {
        if (endOfCurrentFrame >= time) {
          // The time falls in a gap before this span's start, after an earlier frame, so rounding
          // picks between the last frame of the previous span and the first of this one.
          if (startOfCurrentFrame > time && currentFrame > 0) {
            val frame = when (round) {
              Round.DOWN -> currentFrame
              Round.NEAREST -> if (time - startOfLastFrame < startOfCurrentFrame - time) currentFrame else currentFrame + 1
              Round.UP -> currentFrame + 1
            }
            return frame
          } else {
            return currentFrame + span.findFrame(time - startOfCurrentFrame, round)
          }
        }
        // Zero-frame spans still add their time but leave startOfLastFrame at the end of the last
        // span that had frames.
        startOfLastFrame = endOfCurrentFrame
      }
      currentFrame += span.frames
      startOfCurrentFrame = endOfCurrentFrame
    }

    // Times past the end return the total frame count.
    return currentFrame
  }

  internal fun dispose() {
    _framesChanged.complete()
  }
}
