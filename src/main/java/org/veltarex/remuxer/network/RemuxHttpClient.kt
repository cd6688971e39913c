package org.veltarex.remuxer.network

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.veltarex.remuxer.api.RemuxError
import org.veltarex.remuxer.api.RemuxOptions
import org.veltarex.remuxer.hls.HlsByteRange

/**
 * HTTP access for one task: the options' headers, timeouts, retries and rate limit apply to every
 * call. Failures end in RemuxError.Network; cancellation stops a call in flight.
 */
class RemuxHttpClient(
    client: OkHttpClient,
    private val options: RemuxOptions,
) {
    /**
     * newBuilder keeps the given client's connection pool and dispatcher; only the timeouts
     * differ.
     */
    private val client: OkHttpClient = client.newBuilder()
        .connectTimeout(options.connectTimeoutMs, TimeUnit.MILLISECONDS)
        .readTimeout(options.readTimeoutMs, TimeUnit.MILLISECONDS)
        .build()

    // Shared by every call of the task, so the rate limit holds for the download as a whole.
    private val pacedBytes = AtomicLong(0)
    private val pacingStartNs = System.nanoTime()

    /**
     * Decoded as UTF-8 whatever charset the response declares.
     */
    suspend fun fetchString(url: String): String = String(fetchBytes(url), Charsets.UTF_8)

    /**
     * Int.MAX_VALUE sets no practical cap, so the whole body is held in memory.
     */
    suspend fun fetchBytes(url: String, byteRange: HlsByteRange? = null): ByteArray =
        execute(url, byteRange) { body -> readBody(body, Int.MAX_VALUE) }

    /**
     * At most maxBytes are read; the rest of the body is left unread when the response closes.
     */
    suspend fun probeBytes(url: String, maxBytes: Int): ByteArray =
        execute(url, null) { body -> readBody(body, maxBytes) }

    suspend fun downloadToFile(url: String, output: File, onProgress: suspend (Long) -> Unit) {
        execute(url, null) { body ->
            output.outputStream().use { out ->
                copyChunks(body, Long.MAX_VALUE) { buffer, count ->
                    out.write(buffer, 0, count)
                    // count is the size of this chunk, not a running total.
                    onProgress(count.toLong())
                }
            }
        }
    }

    private suspend fun readBody(body: InputStream, maxBytes: Int): ByteArray {
        val out = ByteArrayOutputStream()
        copyChunks(body, maxBytes.toLong()) { buffer, count -> out.write(buffer, 0, count) }
        return out.toByteArray()
    }

    private suspend fun copyChunks(
        body: InputStream,
        maxBytes: Long,
        onChunk: suspend (ByteArray, Int) -> Unit,
    ) {
        val buffer = ByteArray(CHUNK_BYTES)
        var total = 0L
        while (total < maxBytes) {
            // Never asks for more than remains, so total cannot pass maxBytes.
            val count = body.read(buffer, 0, minOf(buffer.size.toLong(), maxBytes - total).toInt())
            if (count < 0) break
            total += count
            onChunk(buffer, count)
            pace(count)
        }
    }

    /**
     * Delays until the bytes read so far fit under the limit, measured from the client's creation.
     */
    private suspend fun pace(count: Int) {
        val limit = options.rateLimitBytesPerSecond ?: return
        val total = pacedBytes.addAndGet(count.toLong())
        // With a limit of 1,000,000 B/s, 3,000,000 bytes read and 1,200 ms elapsed, this waits
        // 1,800 ms. Idle time before a call counts as credit.
        val waitMs = total * 1000 / limit - (System.nanoTime() - pacingStartNs) / 1_000_000
        if (waitMs > 0) delay(waitMs)
    }

    /**
     * Runs the request on Dispatchers.IO, trying a failed one again up to maxRetries times with a
     * delay that starts at retryBaseDelayMs and doubles each time.
     */
    private suspend fun <T> execute(
        url: String,
        byteRange: HlsByteRange?,
        read: suspend (InputStream) -> T,
    ): T {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", options.userAgent)
            .apply { options.headers.forEach { (name, value) -> header(name, value) } }
            .apply { byteRange?.let { header("Range", "bytes=${it.offset}-${it.endInclusive}") } }
            .build()
        var delayMs = options.retryBaseDelayMs
        var attempt = 0
        while (true) {
            try {
                // The body is read inside the attempt, so a failure while reading is retried too
                // and the read starts over.
                return withContext(Dispatchers.IO) { send(url, request, read) }
            } catch (error: RemuxError.Network) {
                // attempt counts retries, so maxRetries 2 means three requests. Only
                // RemuxError.Network is retried; anything else ends the call at once.
                if (attempt++ >= options.maxRetries) throw error
            }
            delay(delayMs)
            // Delays run base, 2 × base, 4 × base and so on.
            delayMs *= 2
        }
    }

    private suspend fun <T> send(url: String, request: Request, read: suspend (InputStream) -> T): T =
        coroutineScope {
            val call = client.newCall(request)
            // Cancelling the task cancels this child at once, and with it the blocked call.
            val watcher = launch(start = CoroutineStart.UNDISPATCHED) {
                // Started undispatched, so it is already waiting before call.execute() blocks.
                try { awaitCancellation() } finally { call.cancel() }
            }
            try {
                call.execute().use { response ->
                    if (!response.isSuccessful) throw RemuxError.Network("HTTP ${response.code} for $url")
                    read(response.body!!.byteStream())
                }
            } catch (e: IOException) {
                // A call cancelled with the task fails with an IOException; it stays a cancellation.
                ensureActive()
                throw RemuxError.Network("Request for $url failed: ${e.message}", e)
            } finally {
                // awaitCancellation never returns, so without this coroutineScope would wait for
                // the watcher forever.
                watcher.cancel()
            }
        }

    private companion object {
        const val CHUNK_BYTES = 64 * 1024
    }
}
