/*
 * Stages a task's progress can report, from queued to its outcome.
 */
package org.veltarex.remuxer.api

enum class RemuxStage {
    QUEUED,
    PREPARING,
    DOWNLOADING,
    REMUXING,
    OPTIMIZING,
    COMPLETED,
    FAILED,
    CANCELLED,
}
