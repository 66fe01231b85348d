/*
 * Tests for the event-source helpers: hot sources made by createEventSource, activation shared by
 * subscribers, the cold operators flatten, eventSourceOf, toEventSource and startWith, property
 * delegates that trigger on change, and the two disposable containers. The last test pins the
 * delivery order when a subscriber triggers or completes the source while an event is still being
 * delivered.
 */
package com.weather.pangea.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class EventSourceTest {
    @Test
    fun hotSourceDeliversUntilDisposedOrComplete() {
        val source = createEventSource<Int>()
        val got = mutableListOf<Any>()
        // The source is hot: nobody is subscribed yet, so 0 is lost.
        source.trigger(0)
        val first = source.subscribe({ got += "done" }) { got += it }
        source += { got += "listener $it" }
        source.trigger(1)
        // From here only the listener added with += receives events.
        first.dispose()
        source.trigger(2)
        // first was disposed, so its completion does not run; 3 after complete is dropped.
        source.complete()
        source.trigger(3)
        // A subscriber to a completed source is told of completion at once.
        source.subscribe({ got += "late done" }) { got += it }
        assertEquals(listOf(1, "listener 1", "listener 2", "late done"), got)
    }

    @Test
    fun activationLastsFromTheFirstSubscriberToTheLast() {
        var active = 0
        // The function runs when the first subscriber arrives; the disposable it returns runs when
        // the last one leaves.
        val source = TriggerableEventSource<Int> { active++; SimpleDisposable { active-- } }
        val first = source.subscribe {}
        val second = source.subscribe {}
        first.dispose()
        // One subscriber remains, so the source stays active.
        assertEquals(1, active)
        second.dispose()
        assertEquals(0, active)
        // A fresh subscriber after the last one left activates the source again.
        source.subscribe {}
        assertEquals(1, active)
    }

    @Test
    fun coldSourcesFlattenAndStartWith() {
        val got = mutableListOf<Any>()
        val lists = createEventSource<Iterable<Any>>()
        // flatten sends each element of every list and passes completion on.
        lists.flatten().subscribe({ got += "done" }) { got += it }
        lists.trigger(listOf(1, 2))
        lists.trigger(listOf(3))
        lists.complete()
        val cold = eventSourceOf("x")
        // A cold source replays its value and then completion to each subscriber.
        repeat(2) { cold.subscribe({ got += "end" }) { got += it } }
        // startWith sends "a" before the source's own "b".
        listOf("b").toEventSource().startWith("a").subscribe { got += it }
        assertEquals(listOf(1, 2, 3, "done", "x", "end", "x", "end", "a", "b"), got)
    }

    @Test
    fun eventDelegatesTriggerOnChangeAfterValidation() {
        val source = createEventSource<Int>()
        val names = createEventSource<String>()
        val got = mutableListOf<Any>()
        source.subscribe { got += it }
        names.subscribe { got += it }
        val holder = object {
            // The check runs before the value is stored, and an event is sent only when the value
            // changes.
            var count by event(source, 0) { require(it >= 0) }
            var name by names.event("a")
        }
        // 0 equals the initial value, so no event is sent.
        holder.count = 0
        holder.count = 2
        holder.name = "b"
        // require throws for -1, so the value stays 2 and no event is sent.
        assertTrue(runCatching { holder.count = -1 }.isFailure)
        assertEquals(2, holder.count)
        assertEquals(listOf(2, "b"), got)
    }

    @Test
    fun compositeAndGroupDisposeWhatTheyHold() {
        val log = mutableListOf<String>()
        val composite = CompositeDisposable()
        composite += SimpleDisposable { log += "a" }
        val b = SimpleDisposable { log += "b" }
        composite += b
        // Removing b also disposes it, which is why "b" is logged first.
        composite -= b
        composite.dispose()
        // Adding to a disposed composite disposes the new item at once.
        composite += SimpleDisposable { log += "late" }
        val group = DisposableGroup(listOf(SimpleDisposable { log += "c" }, SimpleDisposable { log += "d" }))
        group.dispose()
        // A second dispose does nothing, so c and d are logged once.
        group.dispose()
        assertTrue(composite.isDisposed && group.isDisposed)
        assertEquals(listOf("b", "a", "late", "c", "d"), log)
    }

    @Test
    fun eventsTriggeredDuringDeliveryAreQueuedAndCompletionDeferred() {
        val source = createEventSource<Int>()
        val log = mutableListOf<String>()
        source.subscribe({ log += "A done" }) {
            log += "A$it"
            if (it == 1) {
                source.trigger(2)
                source.complete()
                source.trigger(3)
            }
        }
        source.subscribe({ log += "B done" }) { log += "B$it" }
        source.trigger(1)
        // Events triggered during delivery are queued: B receives 1 before A sees 2, completion
        // waits until 2 is delivered, and 3 after complete is dropped.
        assertEquals(listOf("A1", "B1", "A2", "B2", "A done", "B done"), log)
    }
}
