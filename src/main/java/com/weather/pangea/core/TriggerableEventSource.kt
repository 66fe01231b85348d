/*
 * Lets owners push events and completion to subscribers. It runs onActivate when the subscriber
 * count goes from zero to one, and disposes that result when the count returns to zero. Triggered
 * events pass through an event queue, which delivers them to a copy of the current subscriptions.
 */
package com.weather.pangea.core

/**
 * Auxiliary class adding the ability to manually trigger events, while handling completion and disposal.
 *
 * @param onActivate Block executed when first subscription occurs.
 */
class TriggerableEventSource<T>(
    private val onActivate: TriggerableEventSource<T>.() -> Disposable
) : EventSource<T>() {
    private var isComplete = false

    private val listenerManager = ListenerManager(this)

    private val subscriptions = mutableListOf<Subscription>()

    private var deactivate: Disposable = EmptyDisposable

    /**
     * Both callbacks loop over a copy, so subscribers that subscribe or unsubscribe during
     * delivery do not disturb the loop.
     */
    private val eventQueue = EventQueue(
        onNext = {
            subscriptions.toList().forEach { subscription ->
                subscription.invoke(it)
            }
        },
        onComplete = {
            subscriptions.toList().forEach { subscription ->
                subscription.invoke()
            }

            subscriptions.clear()
        }
    )

    override fun plusAssign(listener: Listener<T>) {
        listenerManager += listener
    }

    override fun subscribe(onComplete: () -> Unit, onNext: (T) -> Unit): Disposable {
        // Late subscribers are completed at once and never registered.
        if (isComplete) {
            onComplete()
            return EmptyDisposable
        }

        val subscription = Subscription(onNext, onComplete)

        subscriptions += subscription

        if (subscriptions.size == 1) {
            deactivate = onActivate()
        }

        return SimpleDisposable {
            subscriptions.remove(subscription)
            subscription.clear()

            // A later first subscriber will call onActivate again.
            if (subscriptions.isEmpty()) {
                deactivate.dispose()
            }
        }
    }

    fun trigger(event: Any) {
        eventQueue.add(event)
    }

    fun complete() {
        isComplete = true
        eventQueue.complete()
    }
}
