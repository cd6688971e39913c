/*
 * Downloads every HLS segment in parallel, decrypts AES-128 segments, writes each one to its own
 * numbered file in segmentDir and reports progress through coordinator.emit. Each segment runs as
 * an IO-dispatched async task gated by a shared semaphore. The tasks share the atomic counters
 * downloadedBytes and completed, and one key cache. The returned list keeps playlist positions.
 * When missing segments are allowed and the coordinator accepts the error, a failed segment
 * becomes null; any other failure propagates out of awaitAll.
 */
package org.veltarex.remuxer.pipeline

import java.io.File
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

import org.veltarex.remuxer.api.RemuxError
import org.veltarex.remuxer.api.RemuxStage
import org.veltarex.remuxer.container.ContainerDetector
import org.veltarex.remuxer.crypto.Aes128Decryptor
import org.veltarex.remuxer.crypto.KeyCache
import org.veltarex.remuxer.hls.HlsKey
import org.veltarex.remuxer.hls.HlsSegment
import org.veltarex.remuxer.network.RemuxHttpClient

internal class RemuxCoordinatorDownloadSegmentsClosure2(
    private val maxConcurrency: Int,
    private val http: RemuxHttpClient,
    private val segments: List<HlsSegment>,
    private val segmentDir: File,
    private val downloadedBytes: AtomicLong,
    private val startMs: Long,
    private val coordinator: RemuxCoordinator,
    private val totalSegmentCount: Int,
    private val allowMissingSegments: Boolean,
) : suspend (CoroutineScope) -> List<RemuxCoordinator.SegmentFile?> {

    override suspend fun invoke(scope: CoroutineScope): List<RemuxCoordinator.SegmentFile?> {
        // Requested concurrency is clamped to 1..8, so 0 becomes 1 and 20 becomes 8 parallel
        // downloads.
        val limit = Semaphore(maxConcurrency.coerceIn(1, 8))
        val completed = AtomicLong(0)
        // One cache per invocation, shared by every segment task, so segments using the same key
        // can share its resolution.
        val keyCache = KeyCache(http)

        // All tasks start up front, but awaitAll returns results in list order, so element i
        // always belongs to segment i whatever order downloads finish in.
        return segments.mapIndexed { index, segment ->
            scope.async(Dispatchers.IO) {
                limit.withPermit {
                    val decryptor = Aes128Decryptor()
                    // Checked after acquiring a permit, so tasks still queued stop before fetching
                    // once the scope is cancelled.
                    ensureActive()
                    // Six-digit zero padding keeps names in index order when sorted as text, e.g.
                    // index 42 gives seg_000042.bin.
                    val output = File(segmentDir, "seg_${index.toString().padStart(6, '0')}.bin")
                    try {
                        val rawBytes = http.fetchBytes(segment.uri, segment.byteRange)
                        // A segment with no key, or with method NONE, is written as fetched.
                        val decryptedBytes = segment.key?.let { key ->
                            when (key.method) {
                                HlsKey.EncryptionMethod.AES_128 -> decryptor.decrypt(
                                    rawBytes,
                                    keyCache.resolve(key),
                                    key,
                                    segment.sequence,
                                )
                                // These throws land in the catch below like any other failure.
                                HlsKey.EncryptionMethod.SAMPLE_AES ->
                                    throw RemuxError.Unsupported("SAMPLE-AES requires DRM/sample-level decrypt support")
                                HlsKey.EncryptionMethod.UNKNOWN ->
                                    throw RemuxError.Unsupported("Unknown HLS encryption method")
                                HlsKey.EncryptionMethod.NONE -> rawBytes
                            }
                        } ?: rawBytes
                        output.writeBytes(decryptedBytes)
                        downloadedBytes.addAndGet(decryptedBytes.size.toLong())
                        val doneCount = completed.incrementAndGet()
                        // Elapsed time is at least 1 ms to avoid dividing by zero; 5,000,000 bytes
                        // after 2500 ms gives 2.5 s and 2,000,000 bytes per second.
                        val elapsedSeconds = (System.currentTimeMillis() - startMs).coerceAtLeast(1) / 1000.0
                        // Runs on several IO threads at once, so progress counts can reach the
                        // coordinator out of order.
                        coordinator.emit(
                            RemuxStage.DOWNLOADING,
                            doneCount.toInt(),
                            totalSegmentCount,
                            downloadedBytes.get(),
                            speedBytesPerSecond = (downloadedBytes.get() / elapsedSeconds).toLong(),
                            message = "Downloading HLS segments",
                        )
                        RemuxCoordinator.SegmentFile(
                            index = index,
                            file = output,
                            containerType = ContainerDetector.detect(decryptedBytes),
                            isDiscontinuity = segment.isDiscontinuity,
                        )
                    } catch (error: Throwable) {
                        // Tolerated failures count as completed and leave a gap in the result list.
                        if (allowMissingSegments && with(coordinator) { error.isAllowedMissingSegment() }) {
                            // A skipped segment still advances the completed count but adds no
                            // bytes and emits no progress itself.
                            completed.incrementAndGet()
                            null
                        } else {
                            // Rethrowing fails this async, which makes awaitAll throw.
                            throw error
                        }
                    }
                }
            }
        }.awaitAll()
    }
}
