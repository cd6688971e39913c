/*
 * Starts remux tasks on a shared IO coroutine scope and returns a RemuxTask handle for each. Both
 * download overloads pass to launchTask, which creates the progress flow and result deferred, then
 * runs a RemuxCoordinator with the installed client and muxer, or with new defaults when none is
 * installed. Progress goes into the flow and to callbacks, and the result completes the deferred
 * before callbacks get it. shutdown cancels every task started so far and swaps in a new scope.
 */
package org.veltarex.remuxer.api

import java.io.File

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient

import org.veltarex.remuxer.muxer.JvmMuxer
import org.veltarex.remuxer.muxer.PlatformMuxer
import org.veltarex.remuxer.pipeline.RemuxCoordinator
import org.veltarex.remuxer.pipeline.RemuxRequest

object Remuxer {
    @Volatile
    private var scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    internal var installedClient: OkHttpClient? = null

    @Volatile
    internal var installedMuxer: PlatformMuxer? = null

    fun install(
        okHttpClient: OkHttpClient? = null,
        muxer: PlatformMuxer? = null,
    ) {
        // A null argument leaves the current value in place, so install cannot clear a default.
        if (okHttpClient != null) installedClient = okHttpClient
        if (muxer != null) installedMuxer = muxer
    }

    fun shutdown() {
        // Cancelling the old scope cancels every task launched from it; the new scope lets later
        // downloads still run.
        scope.cancel()
        scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }

    fun download(
        url: String,
        output: String,
        headers: Map<String, String> = emptyMap(),
        options: RemuxOptions = RemuxOptions(headers = headers),
        okHttpClient: OkHttpClient? = null,
    ): RemuxTask {
        // A client passed here becomes the default for later tasks too, not just this one.
        if (okHttpClient != null) installedClient = okHttpClient
        // The headers argument always replaces options.headers, even when options carries its own
        // headers and headers is left empty.
        return launchTask(url, File(output), options.copy(headers = headers))
    }

    fun download(
        url: String,
        output: File,
        headers: Map<String, String> = emptyMap(),
        options: RemuxOptions = RemuxOptions(headers = headers),
        okHttpClient: OkHttpClient? = null,
    ): RemuxTask {
        if (okHttpClient != null) installedClient = okHttpClient
        return launchTask(url, output, options.copy(headers = headers))
    }

    private fun launchTask(
        url: String,
        output: File,
        options: RemuxOptions,
    ): RemuxTask {
        val progress = MutableStateFlow(RemuxProgress())
        val result = CompletableDeferred<RemuxResult>()
        lateinit var task: RemuxTask

        // Started lazily so that task is assigned before the coroutine body uses it.
        val job =
            scope.launch(start = CoroutineStart.LAZY) {
                // Read when the coroutine runs, not when download is called.
                val client = installedClient ?: OkHttpClient()
                val muxer = installedMuxer ?: JvmMuxer()
                val coordinator =
                    RemuxCoordinator(client, muxer) {
                        progress.value = it
                        task.dispatchProgress(it)
                    }
                val finalResult = coordinator.execute(RemuxRequest(url, output, options))
                // Completed before dispatch; onComplete or onError registered from here on runs
                // once, from this dispatch or as a replay after it.
                result.complete(finalResult)
                task.dispatchResult(finalResult)
            }

        task = RemuxTask(progress, result, job)
        // A cancelled job never reaches result.complete above: await() gets Cancelled here, and
        // the progress ends in CANCELLED even where the coordinator could not report it.
        job.invokeOnCompletion {
            // complete returns false when the body already completed the result, so a finished
            // result is never replaced by Cancelled.
            if (result.complete(RemuxResult.Cancelled) && progress.value.stage != RemuxStage.CANCELLED) {
                progress.value = RemuxProgress(RemuxStage.CANCELLED, message = "Cancelled").also(task::dispatchProgress)
            }
        }
        job.start()
        return task
    }
}
