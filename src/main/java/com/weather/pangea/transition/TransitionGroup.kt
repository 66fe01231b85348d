package com.weather.pangea.transition

import kotlinx.datetime.Instant

/**
 * A group of related transitions
 */
class TransitionGroup {
  /**
   * Changes go through pending sets so transitions can start or stop during an update without
   * altering the set being iterated.
   */
  private val transitions: MutableSet<Transition<*>> = mutableSetOf()
  private val pendingAdd: MutableSet<Transition<*>> = mutableSetOf()
  private val pendingRemoval: HashSet<Transition<*>> = HashSet() // Unordered

  /**
   * Add a transition to the pending adds
   */
  internal operator fun plusAssign(transition: Transition<*>) {
    // Adding cancels a queued removal and removing cancels a queued add, so the last call before
    // processing wins.
    pendingAdd.add(transition)
    pendingRemoval.remove(transition)
  }

  /**
   * Remove a transition via pending removals
   */
  internal operator fun minusAssign(transition: Transition<*>) {
    pendingRemoval.add(transition)
    pendingAdd.remove(transition)
  }

  /**
   * Merge pending adds and remove pending removals
   */
  internal fun processPending() {
    // Removals are applied before adds, though the two pending sets never share an entry.
    transitions.removeAll(pendingRemoval)
    transitions.addAll(pendingAdd)
    pendingAdd.clear()
    pendingRemoval.clear()
  }

  /**
   * Updates all of the related transitions given the new time
   */
  internal fun update(now: Instant) {
    // Transitions still in the set but not playing are skipped.
    transitions.forEach { if (it.isPlaying) it.update(now) }
  }

  /**
   * Whether there are any transitions in the current transition group
   */
  internal fun isEmpty() = transitions.isEmpty()
}
