/*
 * Runs whole jobs through ServerTest's download against a local MediaServer and checks the endings
 * other than a plain success: an unsupported key method, a missing segment under both settings of
 * allowMissingSegments, a playlist without its header, and a cancel during a transfer. Each test
 * registers its routes first, then starts the job and blocks on awaitResult, so every path must be
 * served before download is called.
 */
package org.veltarex.remuxer

import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import okhttp3.mockwebserver.MockResponse
import okio.Buffer

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

import org.veltarex.remuxer.api.RemuxError
import org.veltarex.remuxer.api.RemuxOptions
import org.veltarex.remuxer.api.RemuxResult
import org.veltarex.remuxer.api.RemuxStage

/** Jobs that end in a failure, a skipped segment or a cancel. */
class ErrorPathsTest : ServerTest() {
    @Test
    fun `SAMPLE-AES is unsupported`() {
        // The key URI "key" has no route and would answer 404, so reaching Unsupported shows the
        // job stops before it fetches the key.
        server.serve("/s/s.ts", media("av.ts"))
        server.serve("/s/index.m3u8", mediaPlaylist("s.ts", header = "#EXT-X-KEY:METHOD=SAMPLE-AES,URI=\"key\"\n"))

        val result = download("/s/index.m3u8").awaitResult()

        assertTrue((result as RemuxResult.Failure).error is RemuxError.Unsupported, result.toString())
    }

    @Test
    fun `a missing segment is skipped when allowed and fails the job otherwise`() {
        // Two real segments are served; gone.ts in the playlist has no route and gets a 404 from
        // MediaServer.
        tsSegments(media("av.ts"), 2).forEachIndexed { i, bytes -> server.serve("/g/s$i.ts", bytes) }
        server.serve("/g/index.m3u8", mediaPlaylist("s0.ts", "s1.ts", "gone.ts"))

        // maxRetries = 0 fails the 404 on its first attempt instead of waiting through the
        // doubling retry delays.
        val allowed = download("/g/index.m3u8", RemuxOptions(maxRetries = 0, allowMissingSegments = true))
        assertTrue(allowed.awaitResult() is RemuxResult.Success)

        val strict = download("/g/index.m3u8", RemuxOptions(maxRetries = 0, allowMissingSegments = false))
        assertTrue((strict.awaitResult() as RemuxResult.Failure).error is RemuxError.Network)
    }

    @Test
    fun `a playlist without EXTM3U fails and onError receives the error`() {
        server.serve("/bad.m3u8", "not a playlist\nseg.ts\n")
        // The future hands the error from the callback's thread to the test thread; assertSame
        // then requires the very instance the result carries.
        val reported = CompletableFuture<RemuxError>()

        val result = download("/bad.m3u8").onError { reported.complete(it) }.awaitResult()

        assertSame((result as RemuxResult.Failure).error, reported.get(5, TimeUnit.SECONDS))
    }

    @Test
    fun `cancel during a slow download gives Cancelled and removes the task folder`() {
        // throttleBody sends 1024 bytes per second, so the segment is still downloading when
        // cancel runs.
        server.route("/slow/s.ts") {
            MockResponse().setBody(Buffer().write(media("av.ts"))).throttleBody(1024, 1, TimeUnit.SECONDS)
        }
        server.serve("/slow/index.m3u8", mediaPlaylist("s.ts"))
        val temp = dir.resolve("tmp").toFile()
        // Counted down on the first DOWNLOADING progress, so the cancel lands during the transfer
        // rather than before the job starts.
        val downloading = CountDownLatch(1)

        val task = download("/slow/index.m3u8", RemuxOptions(tempDirectory = temp))
            .onProgress { if (it.stage == RemuxStage.DOWNLOADING) downloading.countDown() }
        assertTrue(downloading.await(10, TimeUnit.SECONDS))
        task.cancel()

        assertEquals(RemuxResult.Cancelled, task.awaitResult(5))
        assertEquals(RemuxStage.CANCELLED, task.progress.value.stage)
        // temp.list() is null if the folder is gone, so this expects temp itself to remain, empty
        // of task folders.
        assertEquals(emptyList<String>(), temp.list()?.toList())
    }
}
