/*
 * One coroutine test of ActivatableTask, which runs its suspending block only while the active
 * source last reported true. A false cancels the running block, a later true starts it again from
 * the beginning, and run() returns once a run ends normally.
 */
package com.weather.pangea.core.coroutines

import com.weather.pangea.core.createEventSource
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ActivatableTaskTest {
    @Test
    fun blockRunsWhileActiveRestartsAfterDeactivationAndEndsOnceFinished() = runBlocking {
        val active = createEventSource<Boolean>()
        val finish = CompletableDeferred<Unit>()
        val log = mutableListOf<String>()
        val task = ActivatableTask(active) {
            log += "start"
            try {
                finish.await()
                log += "end"
            } catch (e: Exception) {
                log += "cancelled"
                throw e
            }
        }
        // The Unconfined dispatcher runs the task on this thread until it first suspends, so each
        // trigger below takes effect before the next line.
        val run = launch(Dispatchers.Unconfined) { task.run() }
        // Nothing has reported true yet, so the block has not started.
        assertTrue(log.isEmpty())
        active.trigger(true)
        // Deactivating cancels the block inside await; its catch logs and rethrows the
        // cancellation.
        active.trigger(false)
        active.trigger(true)
        // Completing finish lets the second run end normally, so run() returns and join finishes.
        finish.complete(Unit)
        run.join()
        assertEquals(listOf("start", "cancelled", "start", "end"), log)
    }
}
