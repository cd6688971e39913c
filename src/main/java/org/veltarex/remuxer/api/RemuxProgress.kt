/*
 * Snapshots one moment of a remux job and derives a clamped completion fraction and whole percent
 * from segment counts.
 */
package org.veltarex.remuxer.api

data class RemuxProgress(
    val stage: RemuxStage = RemuxStage.QUEUED,
    val completedSegments: Int = 0,
    val totalSegments: Int = 0,
    val downloadedBytes: Long = 0,
    val outputBytes: Long = 0,
    val speedBytesPerSecond: Long = 0,
    val message: String = "Queued"
) {
    val fractionComplete: Double
        get() = if (totalSegments > 0) {
            (completedSegments.toDouble() / totalSegments.toDouble()).coerceIn(0.0, 1.0)
        } else if (stage == RemuxStage.COMPLETED) {
            // With no segment total, only a completed stage reports full progress.
            1.0
        } else {
            0.0
        }

    /**
     * Truncates toward zero, so 0.999 becomes 99, not 100.
     */
    val percent: Int
        get() = (fractionComplete * 100).toInt().coerceIn(0, 100)
}
