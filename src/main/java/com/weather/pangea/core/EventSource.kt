package com.weather.pangea.core

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Receives the events of an [EventSource].
 */
typealias Listener<T> = (T) -> Unit

/**
 * A source of events of type [T] that ends, at most once, with completion.
 */
abstract class EventSource<T> {
    /**
     * Adds a listener that receives every later event for as long as the source lives.
     */
    abstract operator fun plusAssign(listener: Listener<T>)

    /**
     * Subscribes to the events; disposing the result stops delivery.
     */
    abstract fun subscribe(onComplete: () -> Unit, onNext: (T) -> Unit): Disposable

    /**
     * Subscribes to the events, ignoring completion.
     */
    fun subscribe(onNext: (T) -> Unit): Disposable = subscribe({}, onNext)
}

/**
 * Adds listeners to a source through [EventSource.subscribe]; they stay for the source's life.
 */
class ListenerManager<T>(private val source: EventSource<T>) {
    /**
     * The Disposable is dropped, so the listener can never be removed.
     */
    operator fun plusAssign(listener: Listener<T>) {
        source.subscribe(listener)
    }
}

/**
 * One subscriber of a [TriggerableEventSource]. The event value arrives untyped from the
 * [EventQueue]; [clear] drops both callbacks so nothing reaches the subscriber after it left.
 */
internal class Subscription(onNext: (Nothing) -> Unit, onComplete: () -> Unit) {
    /**
     * The cast itself always succeeds. A value of the wrong type only fails, with a
     * ClassCastException, inside the callback.
     */
    @Suppress("UNCHECKED_CAST")
    private var onNext: ((Any) -> Unit)? = onNext as (Any) -> Unit

    private var onComplete: (() -> Unit)? = onComplete

    operator fun invoke(value: Any) {
        // After clear, events and completion are dropped without notice.
        onNext?.invoke(value)
    }

    operator fun invoke() {
        onComplete?.invoke()
    }

    fun clear() {
        onNext = null
        onComplete = null
    }
}

/**
 * An [EventSource] whose subscriptions are made by [doSubscribe], typically on top of another
 * source.
 */
abstract class EventSourceDecorator<T> : EventSource<T>() {
    protected abstract fun doSubscribe(onComplete: () -> Unit, onNext: (T) -> Unit): Disposable

    /**
     * The Disposable is dropped, so the listener stays for the source's life.
     */
    override fun plusAssign(listener: Listener<T>) {
        subscribe(listener)
    }

    override fun subscribe(onComplete: () -> Unit, onNext: (T) -> Unit): Disposable =
        doSubscribe(onComplete, onNext)
}

/**
 * A hot source: events are sent with [TriggerableEventSource.trigger] and reach the current
 * subscribers only.
 */
fun <T> createEventSource(): TriggerableEventSource<T> = TriggerableEventSource { EmptyDisposable }

/**
 * A cold source: [onSubscribe] runs for every subscriber with that subscriber's callbacks, and
 * its result is what the subscriber disposes.
 */
fun <T> createColdEventSource(
    onSubscribe: (complete: () -> Unit, next: (T) -> Unit) -> Disposable
): EventSource<T> = object : EventSourceDecorator<T>() {
    // Each subscriber gets its own run of onSubscribe; nothing is shared between subscribers.
    override fun doSubscribe(onComplete: () -> Unit, onNext: (T) -> Unit): Disposable =
        onSubscribe(onComplete, onNext)
}

/**
 * Each event is turned into a source by [transform] and that source's events are passed on.
 * Completes once this source and every source made from it have completed.
 */
fun <T, R> EventSource<T>.flatMap(transform: (T) -> EventSource<R>): EventSource<R> =
    object : EventSourceDecorator<R>() {
        override fun doSubscribe(onComplete: () -> Unit, onNext: (R) -> Unit): Disposable {
            // Holds the outer subscription and every inner one, so disposing it stops them all.
            val disposables = CompositeDisposable()
            // This source counts as one running source until it completes.
            var running = 1
            // Shared by the outer source and all inner ones. With the outer source and two inner
            // ones, the count reaches 3 and onComplete fires when all three have completed.
            val completeOne = {
                running--
                if (running == 0) onComplete()
            }
            // The count rises before the inner subscribe, so an inner source that completes at
            // once cannot bring it to zero while the outer source still runs.
            disposables += this@flatMap.subscribe(completeOne) { event ->
                running++
                disposables += transform(event).subscribe(completeOne, onNext)
            }
            return disposables
        }
    }

/**
 * A property that triggers [source] with every new value it is set to. [validate] runs before the
 * value is stored and may throw to reject it; setting the current value again sends nothing.
 */
fun <T : Any> event(
    source: TriggerableEventSource<T>,
    initialValue: T,
    validate: (T) -> Unit = {}
): ReadWriteProperty<Any?, T> = object : ReadWriteProperty<Any?, T> {
    private var value = initialValue

    override fun getValue(thisRef: Any?, property: KProperty<*>): T = value

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        // Validation runs even for the current value, so a rejected value throws even when nothing
        // would change.
        validate(value)
        // Compared with ==, so an equal but distinct object sends nothing.
        if (this.value == value) return
        this.value = value
        source.trigger(value)
    }
}

/**
 * A property that triggers this source with every new value, see [event].
 */
fun <T : Any> TriggerableEventSource<T>.event(initialValue: T): ReadWriteProperty<Any?, T> =
    event(this, initialValue)
