package com.weather.pangea.source.overlay

import com.weather.pangea.core.EventSource
import com.weather.pangea.core.TriggerableEventSource
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.nextId
import com.weather.pangea.overlay.Overlay

/**
 * A static collection of overlays
 *
 * @param id String id of overlay source
 * @param overlays List of overlays to add
 */
class StaticOverlaySource @JvmOverloads constructor(
  id: String = nextId("static-overlay-source"),
  overlays: List<Overlay> = emptyList(),
) : OverlaySource(id) {
  /**
   * The HashSet drops duplicate overlays from the constructor list, so each overlay is reported at
   * most once.
   */
  private val _overlays: MutableSet<Overlay> = HashSet(overlays)
  override val overlays: Set<Overlay> get() = _overlays

  private val addedSource: TriggerableEventSource<Set<Overlay>> = createEventSource()
  override val added: EventSource<Set<Overlay>> get() = addedSource

  private val removedSource: TriggerableEventSource<Set<Overlay>> = createEventSource()
  override val removed: EventSource<Set<Overlay>> get() = removedSource

  init {
    markReady()
  }

  /**
   * Add an overlay to this static source
   *
   * @param overlay to add
   */
  fun add(overlay: Overlay) {
    // Adding an overlay already present fires no events.
    if (_overlays.add(overlay)) {
      addedSource.trigger(setOf(overlay))
      changedSource.trigger(Unit)
    }
  }

  /**
   * Change the overlays for this static source to given set
   *
   * @param overlays Set to trigger change events for
   */
  fun change(overlays: Set<Overlay>) {
    // Diffs are taken before the set is replaced; computing them after the clear would report
    // every overlay as added and none as removed.
    val removedOverlays = _overlays - overlays
    val addedOverlays = overlays - _overlays

    _overlays.clear()
    _overlays.addAll(overlays)

    // Removals fire before additions, and changed fires once only when something differed, so
    // passing the current set fires nothing.
    if (removedOverlays.isNotEmpty()) {
      removedSource.trigger(removedOverlays)
    }

    if (addedOverlays.isNotEmpty()) {
      addedSource.trigger(addedOverlays)
    }

    if (removedOverlays.isNotEmpty() || addedOverlays.isNotEmpty()) {
      changedSource.trigger(Unit)
    }
  }

  /**
   * Dispose of the static overlay source
   */
  override fun dispose() {
    addedSource.complete()
    removedSource.complete()
    super.dispose()
  }
}
