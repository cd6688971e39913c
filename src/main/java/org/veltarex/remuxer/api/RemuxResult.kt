/*
 * Outcome of a remux: success with output file, duration and bytes, a wrapped error, or
 * cancellation.
 */
package org.veltarex.remuxer.api

import java.io.File

sealed interface RemuxResult {
    data class Success(
        val outputFile: File,
        val durationMs: Long,
        val bytesWritten: Long,
        val sourceContainer: String,
    ) : RemuxResult

    data class Failure(val error: RemuxError) : RemuxResult

    data object Cancelled : RemuxResult
}
