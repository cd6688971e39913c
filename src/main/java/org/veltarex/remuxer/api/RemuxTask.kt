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

    suspend fun await(): RemuxResult = result.await()

    fun cancel() {
        job.cancel()
    }

    /**
     * Runs the callback at once with the current value, so a late subscriber still sees the latest
     * progress.
     */
    fun onProgress(callback: (RemuxProgress) -> Unit): RemuxTask {
        progressCallbacks += callback
        callback(progress.value)
        return this
    }

    /**
     * If the task has already succeeded, the callback runs immediately as well as being kept.
     */
    fun onComplete(callback: (RemuxResult.Success) -> Unit): RemuxTask {
        completeCallbacks += callback
        (result.getCompletedOrNull() as? RemuxResult.Success)?.let(callback)
        return this
    }

    fun onError(callback: (RemuxError) -> Unit): RemuxTask {
        errorCallbacks += callback
        (result.getCompletedOrNull() as? RemuxResult.Failure)?.error?.let(callback)
        return this
    }

    internal fun dispatchProgress(value: RemuxProgress) {
        progressCallbacks.forEach { it(value) }
    }

    internal fun dispatchResult(value: RemuxResult) {
        when (value) {
            is RemuxResult.Success -> completeCallbacks.forEach { it(value) }
            is RemuxResult.Failure -> errorCallbacks.forEach { it(value.error) }
            // Cancellation has no callback list; callers see it only through await().
            RemuxResult.Cancelled -> Unit
        }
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
