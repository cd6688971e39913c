package org.veltarex.remuxer

import java.io.File
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir
import org.mp4parser.muxer.container.mp4.MovieCreator
import org.veltarex.remuxer.api.RemuxOptions
import org.veltarex.remuxer.api.RemuxResult
import org.veltarex.remuxer.api.RemuxTask
import org.veltarex.remuxer.api.Remuxer

/*
 * Test media in src/test/resources/media, made once with Debian's ffmpeg:
 *   SRC="-f lavfi -i testsrc=size=64x48:rate=10:duration=2 -f lavfi -i sine=frequency=440:sample_rate=22050:duration=2"
 *   V="-c:v libx264 -preset veryfast -g 10 -pix_fmt yuv420p"; A="-c:a aac -b:a 24k -ac 1"
 *   ffmpeg $SRC $V $A -f mpegts av.ts
 *   ffmpeg -f lavfi -i testsrc=size=64x48:rate=10:duration=2 $V -f mpegts video.ts
 *   ffmpeg -f lavfi -i sine=frequency=440:sample_rate=22050:duration=2 $A -f mpegts audio.ts
 *   ffmpeg $SRC $V $A -f hls -hls_time 1 -hls_segment_type fmp4 -hls_playlist_type vod \
 *       -hls_fmp4_init_filename init.mp4 -hls_segment_filename 'seg%d.m4s' fmp4.m3u8
 *   ffmpeg -f lavfi -i testsrc=size=64x48:rate=10:duration=1 $V -f mp4 tail.mp4
 */
fun media(name: String): ByteArray =
    requireNotNull(MediaServer::class.java.getResource("/media/$name")) { name }.readBytes()

/** Cuts an MPEG-TS file into [count] segments on packet boundaries. */
fun tsSegments(ts: ByteArray, count: Int): List<ByteArray> {
    // Trailing bytes short of a full packet are dropped.
    val packets = ts.size / 188
    // Boundaries are whole packets: 1000 packets in 3 parts split at packets 333 and 666.
    return (0 until count).map { i ->
        ts.copyOfRange(packets * i / count * 188, packets * (i + 1) / count * 188)
    }
}

/**
 * Every segment is 1.0 s, and ENDLIST marks the playlist as complete.
 */
fun mediaPlaylist(vararg segments: String, header: String = ""): String =
    "#EXTM3U\n#EXT-X-TARGETDURATION:1\n$header" +
        segments.joinToString("") { "#EXTINF:1.0,\n$it\n" } + "#EXT-X-ENDLIST\n"

/**
 * A job that does not finish in time fails the test with a timeout, not a hang.
 */
fun RemuxTask.awaitResult(seconds: Long = 30): RemuxResult = runBlocking { withTimeout(seconds * 1000) { await() } }

/** Handler and sample-entry type of each track of an MP4, e.g. "vide:avc1". */
fun trackTypes(file: File): List<String> =
    MovieCreator.build(file.absolutePath).tracks.map { "${it.handler}:${it.sampleEntries.first().type}" }

/** A test of jobs through Remuxer.download, against its own MediaServer. */
abstract class ServerTest {
    protected val server = MediaServer()

    /**
     * A fresh directory per test, so out.mp4 never carries over.
     */
    @TempDir
    lateinit var dir: Path

    protected val out: File get() = dir.resolve("out.mp4").toFile()

    @AfterEach
    fun stop() = server.close()

    protected fun download(path: String, options: RemuxOptions = RemuxOptions()) =
        Remuxer.download(server.url(path), out, options = options)
}

/**
 * MockWebServer serving fixed bodies by path, with Range support; anything else answers 404.
 */
class MediaServer : AutoCloseable {
    private val server = MockWebServer()
    private val routes = ConcurrentHashMap<String, (RecordedRequest) -> MockResponse>()
    /**
     * Every request is recorded, including those answered 404.
     */
    val requests = CopyOnWriteArrayList<RecordedRequest>()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                // request.path includes any query string, so a URL with a query needs a route of
                // its own.
                return routes[request.path]?.invoke(request) ?: MockResponse().setResponseCode(404)
            }
        }
        server.start()
    }

    fun url(path: String): String = server.url(path).toString()

    fun route(path: String, handler: (RecordedRequest) -> MockResponse) {
        // A later route for the same path replaces the earlier one.
        routes[path] = handler
    }

    /**
     * Only the form bytes=first-last is understood, with both ends inclusive.
     */
    fun serve(path: String, body: ByteArray) = route(path) { request ->
        val range = request.getHeader("Range")?.removePrefix("bytes=")?.split("-")?.map { it.toInt() }
        if (range == null) {
            MockResponse().setBody(Buffer().write(body))
        } else {
            // range[1] + 1 because copyOfRange excludes its end and Range includes it.
            MockResponse().setResponseCode(206).setBody(Buffer().write(body.copyOfRange(range[0], range[1] + 1)))
        }
    }

    fun serve(path: String, text: String) = serve(path, text.toByteArray())

    fun requested(path: String): Int = requests.count { it.path == path }

    override fun close() = server.shutdown()
}
