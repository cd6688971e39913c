package org.veltarex.remuxer.muxer

import java.io.File
import org.veltarex.remuxer.container.ContainerType

/**
 * Platform-specific muxer.
 */
interface PlatformMuxer {
    /**
     * Remuxes the input files into a single output file (MP4).
     */
    suspend fun remux(
        inputs: List<File>,
        output: File,
        sourceContainer: ContainerType,
        fastStart: Boolean,
    ): RemuxedFileMetadata
}
