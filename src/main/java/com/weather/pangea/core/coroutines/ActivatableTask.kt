/*
 * Runs a suspending block only while a Boolean event source reports true, and restarts it from the
 * beginning after each deactivation. A true value completes a deferred that run awaits. A false
 * value swaps in a fresh deferred and cancels the running job, so run loops back and waits.
 */
package com.weather.pangea.core.coroutines

import com.weather.pangea.core.Disposable
import com.weather.pangea.core.EventSource
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal class ActivatableTask(event: EventSource<Boolean>, private val block: suspend CoroutineScope.() -> Unit) {
    private var job: Job? = null

    private var activated = CompletableDeferred<Unit>()

    private val activatedDisposable: Disposable

    init {
        activatedDisposable = event.subscribe { active ->
            if (active) {
                activated.complete(Unit)
            } else {
                activated = CompletableDeferred()
                job?.cancel()
            }
        }
    }

    internal suspend fun run() {
        while (true) {
            activated.await()

            val isCompleted = runJob()

            if (isCompleted) {
                break
            }
        }
    }

    private suspend fun runJob(): Boolean {
        return coroutineScope {
            val job = launch(block = block)

            this@ActivatableTask.job = job

            job.join()

            // Example: true starts the block; false cancels it, this returns false and run waits
            // again. A block that finishes on its own returns true and ends run.
            !job.isCancelled
        }
    }

    /**
     * This only stops listening to the event; a job that is already running is not cancelled here.
     */
    internal fun cancel() {
        activatedDisposable.dispose()
    }
}
