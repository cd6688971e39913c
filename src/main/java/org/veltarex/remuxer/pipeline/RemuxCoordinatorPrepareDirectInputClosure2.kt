/*
 * Callback for direct downloads: each call adds the new byte count to a shared AtomicLong and
 * emits a DOWNLOADING update with the running total. For example, chunks of 100 then 50 report 100
 * and then 150.
 */
package org.veltarex.remuxer.pipeline

import java.util.concurrent.atomic.AtomicLong

import org.veltarex.remuxer.api.RemuxStage

/** Adds freshly downloaded bytes to the running total and reports progress. */
internal class RemuxCoordinatorPrepareDirectInputClosure2(
    private val downloadedBytes: AtomicLong,
    private val coordinator: RemuxCoordinator,
) : suspend (Long) -> Unit {

    override suspend fun invoke(bytes: Long) {
        val total = downloadedBytes.addAndGet(bytes)
        coordinator.emit(
            stage = RemuxStage.DOWNLOADING,
            downloadedBytes = total,
            message = "Downloading media",
        )
    }
}
