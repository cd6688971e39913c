/*
 * Runs one remux job as a suspend function taking a CoroutineScope: it makes a scratch folder, has
 * the coordinator fetch and prepare the input, hands the prepared files to the coordinator's
 * muxer, and returns a RemuxResult. Progress goes out through coordinator.emit in the order
 * PREPARING, REMUXING, then COMPLETED, or CANCELLED or FAILED if an exception ends the run. The
 * scratch folder is removed in every outcome.
 */
package org.veltarex.remuxer.pipeline

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

import org.veltarex.remuxer.api.RemuxError
import org.veltarex.remuxer.api.RemuxResult
import org.veltarex.remuxer.api.RemuxStage
import org.veltarex.remuxer.network.RemuxHttpClient

/**
 * Single execution path: prepare → remux → finalize, always with temp cleanup.
 */
internal class RemuxCoordinatorExecuteClosure2(
    private val request: RemuxRequest,
    private val coordinator: RemuxCoordinator,
) : suspend (CoroutineScope) -> RemuxResult {

    override suspend fun invoke(scope: CoroutineScope): RemuxResult {
        val tempRoot = request.options.tempDirectory
        // The folder name joins the start time in milliseconds with the URL's hash code.
        val taskDir = File(tempRoot, "task_${System.currentTimeMillis()}_${request.url.hashCode()}")

        return try {
            taskDir.mkdirs()
            request.output.parentFile?.mkdirs()

            coordinator.emit(RemuxStage.PREPARING, message = "Preparing stream")
            val http = RemuxHttpClient(coordinator.client, request.options)

            val prepared = coordinator.prepareInput(request, http, taskDir)
            // Here completedSegments is set equal to totalSegments, so every segment counts as
            // fetched once prepareInput returns.
            coordinator.emit(
                stage = RemuxStage.REMUXING,
                totalSegments = prepared.totalSegments,
                completedSegments = prepared.totalSegments,
                downloadedBytes = prepared.downloadedBytes,
                message = "Remuxing without re-encoding",
            )

            val meta = coordinator.muxer.remux(
                inputs = prepared.inputFiles,
                output = request.output,
                sourceContainer = prepared.containerType,
                fastStart = request.options.fastStart,
            )

            // The outputBytes value is read from the file on disk after remux.
            coordinator.emit(
                stage = RemuxStage.COMPLETED,
                totalSegments = prepared.totalSegments,
                completedSegments = prepared.totalSegments,
                downloadedBytes = prepared.downloadedBytes,
                outputBytes = request.output.length(),
                message = "Complete",
            )

            RemuxResult.Success(
                outputFile = request.output,
                durationMs = meta.durationMs,
                bytesWritten = meta.bytesWritten,
                sourceContainer = meta.sourceContainer.name,
            )
        } catch (e: CancellationException) {
            // This clause is matched before the general Exception clause, so a cancellation yields
            // Cancelled rather than a Muxing failure.
            coordinator.emit(stage = RemuxStage.CANCELLED, message = "Cancelled")
            RemuxResult.Cancelled
        } catch (e: RemuxError) {
            coordinator.emit(stage = RemuxStage.FAILED, message = e.message)
            RemuxResult.Failure(e)
        } catch (e: Exception) {
            // Any other exception becomes RemuxError.Muxing, with the original exception kept as
            // its cause.
            val error = RemuxError.Muxing("Remux failed: ${e.message}", e)
            coordinator.emit(stage = RemuxStage.FAILED, message = error.message)
            RemuxResult.Failure(error)
        } finally {
            taskDir.deleteRecursively()
        }
    }
}
