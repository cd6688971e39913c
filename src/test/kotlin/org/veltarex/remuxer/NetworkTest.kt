/*
 * Checks what a job's requests look like at the server and how failures are retried, using
 * MediaServer's request log and per-route counts. The byte-range test serves one TS file and
 * points both segments at the same path, so the two requests to /br/all.ts differ only in their
 * Range header.
 */
package org.veltarex.remuxer

import java.util.concurrent.atomic.AtomicInteger

import okhttp3.mockwebserver.MockResponse

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

import org.veltarex.remuxer.api.RemuxError
import org.veltarex.remuxer.api.RemuxOptions
import org.veltarex.remuxer.api.RemuxResult
import org.veltarex.remuxer.api.Remuxer

/** How the downloads of a job reach the server: headers, byte ranges, retries. */
class NetworkTest : ServerTest() {
    @Test
    fun `requests carry the user agent and headers, and byte ranges become Range headers`() {
        val ts = media("av.ts")
        // The byte length of the first half cut on 188-byte packet boundaries: a 3760-byte file
        // has 20 packets, so first is 10 * 188 = 1880.
        val first = tsSegments(ts, 2)[0].size
        server.serve("/br/all.ts", ts)
        // The second range has no @offset, so it starts where the previous range of the same URI
        // ended, at first.
        server.serve(
            "/br/index.m3u8",
            mediaPlaylist("#EXT-X-BYTERANGE:$first@0\nall.ts", "#EXT-X-BYTERANGE:${ts.size - first}\nall.ts"),
        )

        val task = Remuxer.download(
            server.url("/br/index.m3u8"),
            out,
            headers = mapOf("X-Token" to "abc"),
            options = RemuxOptions(userAgent = "TestAgent/1"),
        )

        assertTrue(task.awaitResult() is RemuxResult.Success)
        // Ranges are end-inclusive, so offset 0 with length first becomes bytes=0-(first-1); a set
        // is compared because the segments may be fetched in either order.
        assertEquals(
            setOf("bytes=0-${first - 1}", "bytes=$first-${ts.size - 1}"),
            server.requests.filter { it.path == "/br/all.ts" }.map { it.getHeader("Range") }.toSet(),
        )
        // Every recorded request, the playlist included, must carry both the user agent and the
        // extra header.
        server.requests.forEach {
            assertEquals("TestAgent/1", it.getHeader("User-Agent"))
            assertEquals("abc", it.getHeader("X-Token"))
        }
    }

    @Test
    fun `a server error is retried and the job succeeds`() {
        val calls = AtomicInteger()
        val playlist = mediaPlaylist("s.ts")
        server.route("/r/index.m3u8") {
            // The first call answers 500 and every later one the playlist, so exactly one retry is
            // needed.
            if (calls.getAndIncrement() == 0) MockResponse().setResponseCode(500) else MockResponse().setBody(playlist)
        }
        server.serve("/r/s.ts", media("av.ts"))

        val task = download("/r/index.m3u8", RemuxOptions(retryBaseDelayMs = 10))

        assertTrue(task.awaitResult() is RemuxResult.Success)
        assertEquals(2, calls.get())
    }

    @Test
    fun `a playlist that keeps failing ends in a network failure after the retries`() {
        server.route("/x/index.m3u8") { MockResponse().setResponseCode(503) }

        // maxRetries = 2 allows one attempt plus two retries, hence three requests, with waits of
        // 5 then 10 ms between them.
        val options = RemuxOptions(maxRetries = 2, retryBaseDelayMs = 5)
        val result = download("/x/index.m3u8", options).awaitResult()

        val error = (result as RemuxResult.Failure).error
        assertTrue(error is RemuxError.Network && "503" in error.message, error.message)
        assertEquals(3, server.requested("/x/index.m3u8"))
    }
}
