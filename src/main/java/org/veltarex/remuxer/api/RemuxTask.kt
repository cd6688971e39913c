package org.veltarex.remuxer.api

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow

class RemuxTask internal constructor(
    val progress: StateFlow<RemuxProgress>,
    private val result: CompletableDeferred<RemuxResult>,
    private val job: Job,
) {
    private val progressCallbacks = mutableListOf<(RemuxProgress) -> Unit>()
    private val completeCallbacks = mutableListOf<(RemuxResult.Success) -> Unit>()
    private val errorCallbacks = mutableListOf<(RemuxError) -> Unit>()

    // Guards the lists and resultDispatched, as callers register while the task's IO coroutine
    // dispatches.
    private val lock = Any()
    private var resultDispatched = false

    suspend fun await(): RemuxResult = result.await()

    fun cancel() {
        job.cancel()
    }

    /**
     * Runs the callback at once with the current value, so a late subscriber still sees the latest
     * progress.
     */
    fun onProgress(callback: (RemuxProgress) -> Unit): RemuxTask {
        synchronized(lock) { progressCallbacks += callback }
        callback(progress.value)
        return this
    }

    /**
     * If the task has already succeeded and dispatched its result, the callback runs immediately as
     * well as being kept; until then it is only kept, so it runs once.
     */
    fun onComplete(callback: (RemuxResult.Success) -> Unit): RemuxTask {
        (keep(completeCallbacks, callback) as? RemuxResult.Success)?.let(callback)
        return this
    }

    fun onError(callback: (RemuxError) -> Unit): RemuxTask {
        (keep(errorCallbacks, callback) as? RemuxResult.Failure)?.error?.let(callback)
        return this
    }

    internal fun dispatchProgress(value: RemuxProgress) {
        synchronized(lock) { progressCallbacks.toList() }.forEach { it(value) }
    }

    internal fun dispatchResult(value: RemuxResult) {
        val (completeSnapshot, errorSnapshot) = synchronized(lock) {
            resultDispatched = true
            completeCallbacks.toList() to errorCallbacks.toList()
        }
        when (value) {
            is RemuxResult.Success -> completeSnapshot.forEach { it(value) }
            is RemuxResult.Failure -> errorSnapshot.forEach { it(value.error) }
            // Cancellation has no callback list; callers see it only through await().
            RemuxResult.Cancelled -> Unit
        }
    }

    /**
     * Adds the callback and gives the result to replay, which exists only once dispatchResult has
     * taken its copy of the lists.
     */
    private fun <T> keep(callbacks: MutableList<T>, callback: T): RemuxResult? =
        synchronized(lock) {
            callbacks += callback
            result.getCompletedOrNull().takeIf { resultDispatched }
        }

    /**
     * getCompleted throws for a cancelled or exceptionally completed deferred, so both cases give
     * null here.
     */
    private fun CompletableDeferred<RemuxResult>.getCompletedOrNull(): RemuxResult? =
        if (isCompleted && !isCancelled) {
            runCatching { getCompleted() }.getOrNull()
        } else {
            null
        }
}
