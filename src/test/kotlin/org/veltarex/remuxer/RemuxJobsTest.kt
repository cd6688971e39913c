/*
 * Runs each kind of job from playlist or file URL to a finished MP4 against MediaServer and
 * inspects the output with mp4parser: TS segments, audio-only TS, fMP4 with an init map, a master
 * playlist, AES-128 encryption and a direct media URL. One test builds a RemuxTask by hand to
 * check callback dispatch without a server. Outputs are judged by trackTypes, by the movie and
 * track boxes, or by per-track sample sizes.
 */
package org.veltarex.remuxer

import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.mp4parser.IsoFile
import org.mp4parser.boxes.iso14496.part12.EditListBox
import org.mp4parser.boxes.iso14496.part12.TrackBox
import org.mp4parser.muxer.container.mp4.MovieCreator
import org.mp4parser.tools.Path as BoxPath

import org.veltarex.remuxer.api.RemuxOptions
import org.veltarex.remuxer.api.RemuxProgress
import org.veltarex.remuxer.api.RemuxResult
import org.veltarex.remuxer.api.RemuxStage
import org.veltarex.remuxer.api.RemuxTask

/** Each job of Remuxer.download, as a caller runs it, against a local server. */
class RemuxJobsTest : ServerTest() {
    @Test
    fun `media playlist of TS segments becomes an MP4 with H264 video and AAC audio`() {
        // Three pieces cut on packet boundaries make up the whole file, so the output should keep
        // the full two seconds of the source.
        tsSegments(media("av.ts"), 3).forEachIndexed { i, bytes -> server.serve("/ts/s$i.ts", bytes) }
        server.serve("/ts/index.m3u8", mediaPlaylist("s0.ts", "s1.ts", "s2.ts"))
        // A thread-safe list, since progress callbacks may arrive on another thread while the test
        // reads it.
        val seen = CopyOnWriteArrayList<RemuxProgress>()
        val completed = CompletableFuture<RemuxResult.Success>()

        val task = download("/ts/index.m3u8").onProgress { seen += it }.onComplete { completed.complete(it) }
        val result = task.awaitResult() as RemuxResult.Success

        assertEquals("MPEG_TS", result.sourceContainer)
        assertEquals(listOf("vide:avc1", "soun:mp4a"), trackTypes(out))
        // The duration may differ from the two-second source by up to 150 ms.
        assertEquals(2000.0, result.durationMs.toDouble(), 150.0)
        assertEquals(RemuxStage.COMPLETED, seen.last().stage)
        assertEquals(100, seen.last().percent)
        // The onComplete callback must receive a result equal to the awaited one.
        assertEquals(result, completed.get(5, TimeUnit.SECONDS))
    }

    @Test
    fun `onComplete registered between the result and its dispatch runs once`() {
        val result = CompletableDeferred<RemuxResult>()
        // Built from a bare progress flow, deferred and Job, so the test controls when the result
        // completes and when it is dispatched.
        val task = RemuxTask(MutableStateFlow(RemuxProgress()), result, Job())
        val success = RemuxResult.Success(out, 1, 1, "MP4")
        val calls = CopyOnWriteArrayList<RemuxResult.Success>()

        // The order of the task's IO coroutine, with a caller registering in between.
        result.complete(success)
        // Registering after completion but before dispatchResult; the callback must run exactly
        // once, not both on registration and on dispatch.
        task.onComplete { calls += it }
        task.dispatchResult(success)

        assertEquals(listOf(success), calls)
    }

    @Test
    fun `TS without video gives one AAC track`() {
        // audio.ts has only an AAC stream, so the output must hold a single sound track.
        tsSegments(media("audio.ts"), 2).forEachIndexed { i, bytes -> server.serve("/a/s$i.ts", bytes) }
        server.serve("/a/index.m3u8", mediaPlaylist("s0.ts", "s1.ts"))

        assertTrue(download("/a/index.m3u8").awaitResult() is RemuxResult.Success)
        assertEquals(listOf("soun:mp4a"), trackTypes(out))
    }

    @Test
    fun `fMP4 segments with an init map play their whole length`() {
        // init.mp4 is the EXT-X-MAP for the two .m4s fragments and is served under the same
        // folder.
        listOf("init.mp4", "seg0.m4s", "seg1.m4s").forEach { server.serve("/f/$it", media(it)) }
        server.serve("/f/index.m3u8", mediaPlaylist("seg0.m4s", "seg1.m4s", header = "#EXT-X-MAP:URI=\"init.mp4\"\n"))

        val result = download("/f/index.m3u8").awaitResult() as RemuxResult.Success

        // Either MP4 or FMP4 is accepted as the detected source container.
        assertTrue(result.sourceContainer in setOf("MP4", "FMP4"), result.sourceContainer)
        IsoFile(out.absolutePath).use { iso ->
            val mvhd = iso.movieBox.movieHeaderBox
            assertEquals(2.0, mvhd.duration.toDouble() / mvhd.timescale, 0.1)
            iso.movieBox.getBoxes(TrackBox::class.java).forEach { track ->
                val mdhd = track.mediaBox.mediaHeaderBox
                // With an edit list, the presented length is the sum of its segment durations in
                // the movie timescale; without one, the media header duration in the track's own
                // timescale.
                val edits = BoxPath.getPath<EditListBox>(track, "edts/elst")?.entries
                val presented = edits?.sumOf { it.segmentDuration }?.toDouble()?.div(mvhd.timescale)
                    ?: (mdhd.duration.toDouble() / mdhd.timescale)
                // Each track, not just the movie, must present about two seconds, within 0.1 s.
                assertEquals(2.0, presented, 0.1)
            }
        }
    }

    @Test
    fun `master playlist takes the larger variant and its default audio rendition`() {
        // The first variant has the higher BANDWIDTH but the smaller RESOLUTION, and only
        // large.m3u8 is served, so the job succeeds only if it picks by resolution; DEFAULT=YES
        // picks the second audio rendition.
        server.serve(
            "/m/master.m3u8",
            """
            #EXTM3U
            #EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="aud",NAME="other",DEFAULT=NO,URI="other.m3u8"
            #EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="aud",NAME="main",DEFAULT=YES,URI="audio.m3u8"
            #EXT-X-STREAM-INF:BANDWIDTH=900000,RESOLUTION=32x24,AUDIO="aud"
            small.m3u8
            #EXT-X-STREAM-INF:BANDWIDTH=100000,RESOLUTION=64x48,AUDIO="aud"
            large.m3u8
            """.trimIndent(),
        )
        server.serve("/m/large.m3u8", mediaPlaylist("v.ts"))
        server.serve("/m/v.ts", media("video.ts"))
        server.serve("/m/audio.m3u8", mediaPlaylist("a.ts"))
        server.serve("/m/a.ts", media("audio.ts"))

        assertTrue(download("/m/master.m3u8").awaitResult() is RemuxResult.Success)
        assertEquals(listOf("vide:avc1", "soun:mp4a"), trackTypes(out))
        // Neither the other variant nor the non-default rendition may be requested at all.
        assertEquals(0, server.requested("/m/small.m3u8") + server.requested("/m/other.m3u8"))
    }

    @Test
    fun `AES-128 segments decrypt with an explicit IV and with the media sequence IV`() {
        val key = ByteArray(16) { (it * 7).toByte() }
        val segments = tsSegments(media("av.ts"), 2)
        // AES in CBC mode with PKCS#5 padding, the form HLS AES-128 segments use.
        fun encrypt(data: ByteArray, iv: ByteArray): ByteArray =
            Cipher.getInstance("AES/CBC/PKCS5Padding")
                .apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv)) }
                .doFinal(data)
        // Per-track lists of sample sizes; equal lists show decryption gave back the same media as
        // the clear job.
        fun samples(): List<List<Long>> = MovieCreator.build(out.absolutePath).tracks.map { t -> t.samples.map { it.size } }
        // Limits the encrypted jobs to one segment download at a time.
        val options = RemuxOptions(maxConcurrentDownloads = 1)

        segments.forEachIndexed { i, bytes -> server.serve("/clear/s$i.ts", bytes) }
        server.serve("/clear/index.m3u8", mediaPlaylist("s0.ts", "s1.ts"))
        // The unencrypted job's samples are the reference for both encrypted jobs.
        assertTrue(download("/clear/index.m3u8").awaitResult() is RemuxResult.Success)
        val clear = samples()

        val explicitIv = ByteArray(16) { (0xA0 + it).toByte() }
        // The IV as 32 uppercase hex digits for the IV=0x attribute.
        val hex = explicitIv.joinToString("") { "%02X".format(it) }
        segments.forEachIndexed { i, bytes -> server.serve("/iv/s$i.ts", encrypt(bytes, explicitIv)) }
        server.serve("/iv/key.bin", key)
        server.serve("/iv/index.m3u8", mediaPlaylist("s0.ts", "s1.ts", header = "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\",IV=0x$hex\n"))
        assertTrue(download("/iv/index.m3u8", options).awaitResult() is RemuxResult.Success)
        assertEquals(clear, samples())
        // The key is fetched once and reused for both segments.
        assertEquals(1, server.requested("/iv/key.bin"))

        // Without an IV attribute the IV is the media sequence number as a 16-byte big-endian
        // value, so with EXT-X-MEDIA-SEQUENCE:7 segments 0 and 1 use 7 and 8 in the last byte.
        segments.forEachIndexed { i, bytes ->
            server.serve("/seq/s$i.ts", encrypt(bytes, ByteArray(16).also { it[15] = (7 + i).toByte() }))
        }
        server.serve("/seq/key.bin", key)
        server.serve(
            "/seq/index.m3u8",
            mediaPlaylist("s0.ts", "s1.ts", header = "#EXT-X-MEDIA-SEQUENCE:7\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n"),
        )
        assertTrue(download("/seq/index.m3u8", options).awaitResult() is RemuxResult.Success)
        assertEquals(clear, samples())
        assertEquals(1, server.requested("/seq/key.bin"))
    }

    @Test
    fun `direct URL is remuxed, and a playlist without m3u8 in its URL is still HLS`() {
        // Raw TS served at a path with no playlist and no file extension.
        server.serve("/d/clip", media("av.ts"))
        val direct = download("/d/clip").awaitResult() as RemuxResult.Success
        assertEquals("MPEG_TS", direct.sourceContainer)
        assertEquals(listOf("vide:avc1", "soun:mp4a"), trackTypes(out))

        tsSegments(media("av.ts"), 2).forEachIndexed { i, bytes -> server.serve("/d/s$i.ts", bytes) }
        // A playlist at a path without m3u8; exactly one request for s1.ts shows it was read as
        // HLS.
        server.serve("/d/stream", mediaPlaylist("s0.ts", "s1.ts"))
        assertTrue(download("/d/stream").awaitResult() is RemuxResult.Success)
        assertEquals(1, server.requested("/d/s1.ts"))
    }
}
