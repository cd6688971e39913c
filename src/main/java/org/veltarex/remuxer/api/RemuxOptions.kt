/*
 * Holds the immutable settings for one remux job: request headers, retry and timeout limits,
 * temporary storage and output choices, each with a default.
 */
package org.veltarex.remuxer.api

import java.io.File

data class RemuxOptions(
    val headers: Map<String, String> = emptyMap(),
    val userAgent: String = DEFAULT_USER_AGENT,
    val maxConcurrentDownloads: Int = 4,
    val maxRetries: Int = 6,
    val retryBaseDelayMs: Long = 350,
    val connectTimeoutMs: Long = 30_000,
    val readTimeoutMs: Long = 30_000,
    val tempDirectory: File = File(System.getProperty("java.io.tmpdir"), "veltarex_remuxer"),
    val fastStart: Boolean = true,
    val allowMissingSegments: Boolean = true,
    val includeSubtitles: Boolean = false,
    val rateLimitBytesPerSecond: Long? = null
) {
    /**
     * Clamps the requested download count into 1..8, so 0 gives 1 and 20 gives 8.
     */
    val boundedConcurrency: Int
        get() = maxConcurrentDownloads.coerceIn(1, 8)

    companion object {
        const val DEFAULT_USER_AGENT = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 VeltarexRemuxer/1.0"
    }
}
