/*
 * Holds one job's source URL, output file and options.
 */
package org.veltarex.remuxer.pipeline

import java.io.File

import org.veltarex.remuxer.api.RemuxOptions

data class RemuxRequest(
    val url: String,
    val output: File,
    val options: RemuxOptions,
)
