package org.veltarex.remuxer.muxer

import org.veltarex.remuxer.container.ContainerType

/**
 * Metadata of a remuxed output file.
 */
data class RemuxedFileMetadata(
    val durationMs: Long,
    val bytesWritten: Long,
    val sourceContainer: ContainerType,
)
