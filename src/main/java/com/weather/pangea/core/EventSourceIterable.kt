/*
 * Turns items into cold event sources that emit every item and then complete on each subscription,
 * and adds flattening and a startWith decorator.
 */
package com.weather.pangea.core

fun EventSource<Iterable<Any>>.flatten(): EventSource<Any> = flatMap { it.toEventSource() }
fun eventSourceOf(vararg items: Any) = items.toList().toEventSource()
fun Iterable<Any>.toEventSource() = createColdEventSource<Any> { complete, next ->
    forEach { next(it) }; complete(); SimpleDisposable()
}

fun <T : Any> EventSource<T>.startWith(event: T) = object : EventSourceDecorator<T>() {
    override fun doSubscribe(
            onComplete: () -> Unit,
            onNext: (T) -> Unit
    ): Disposable {
        // The seed event reaches the subscriber synchronously, before the upstream subscription
        // starts.
        onNext(event)
        return this@startWith.subscribe(onComplete, onNext)
    }
}
