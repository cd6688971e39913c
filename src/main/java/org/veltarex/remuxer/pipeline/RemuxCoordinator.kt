/*
 * Turns a source URL into local input files for the muxer, either as one direct download or as an
 * HLS stream rebuilt from its segments. A URL counts as HLS if it contains ".m3u8" or if its first
 * probed bytes start with "#EXTM3U". For HLS, a master playlist is resolved to one variant plus an
 * optional audio rendition. Each track's segments are downloaded into their own directory under
 * taskDir and then concatenated, after any init segment, into a single joined file. One AtomicLong
 * byte counter and one start time are shared by the video and audio downloads, and progress goes
 * out through emit to progressSink.
 */
package org.veltarex.remuxer.pipeline

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.veltarex.remuxer.api.RemuxError
import org.veltarex.remuxer.api.RemuxProgress
import org.veltarex.remuxer.api.RemuxResult
import org.veltarex.remuxer.api.RemuxStage
import org.veltarex.remuxer.container.ContainerDetector
import org.veltarex.remuxer.container.ContainerType
import org.veltarex.remuxer.hls.HlsMasterPlaylist
import org.veltarex.remuxer.hls.HlsMediaPlaylist
import org.veltarex.remuxer.hls.HlsPlaylistParser
import org.veltarex.remuxer.hls.HlsSegment
import org.veltarex.remuxer.hls.PlaylistParseResult
import org.veltarex.remuxer.hls.VariantSelector
import org.veltarex.remuxer.muxer.PlatformMuxer
import org.veltarex.remuxer.network.RemuxHttpClient

/**
 * Holds no per-request state apart from the shared parser, so each request's files and counters
 * travel through method parameters.
 */
internal class RemuxCoordinator(
    internal val client: OkHttpClient,
    internal val muxer: PlatformMuxer,
    private val progressSink: (RemuxProgress) -> Unit,
) {
    private val parser = HlsPlaylistParser()
    /**
     * Runs the whole request on the IO dispatcher, passing the request and this coordinator to
     * RemuxCoordinatorExecuteClosure2.
     */
    suspend fun execute(request: RemuxRequest): RemuxResult =
        withContext(Dispatchers.IO, RemuxCoordinatorExecuteClosure2(request, this))

    internal suspend fun prepareInput(
        request: RemuxRequest,
        http: RemuxHttpClient,
        taskDir: File,
    ): PreparedInput {
        // This is a case-insensitive substring test on the whole URL, so "?name=a.M3U8" in a query
        // string also takes the HLS path without probing.
        if (request.url.contains(".m3u8", ignoreCase = true)) {
            return prepareHlsInput(request, http, taskDir)
        }
        // Sniff the first bytes to detect HLS playlists served without an .m3u8 extension.
        val probe = http.probeBytes(request.url, PROBE_BYTES)
        val looksLikeHls = String(probe, Charsets.UTF_8).trimStart().startsWith("#EXTM3U")
        // The probe bytes are passed on so the container type can be detected without fetching the
        // start of the file a second time.
        if (!looksLikeHls) return prepareDirectInput(request.url, http, taskDir, probe)
        return prepareHlsInput(request, http, taskDir)
    }

    private suspend fun prepareDirectInput(
        url: String,
        http: RemuxHttpClient,
        taskDir: File,
        probe: ByteArray,
    ): PreparedInput {
        val input = File(taskDir, "direct_media.bin")
        // The counter is handed to the progress callback, and its value is read only after
        // downloadToFile returns.
        val downloadedBytes = AtomicLong(0)
        emit(RemuxStage.DOWNLOADING, message = "Downloading media")
        http.downloadToFile(url, input, onProgress = RemuxCoordinatorPrepareDirectInputClosure2(downloadedBytes, this))
        // A direct file counts as one segment, and its container type comes from the 2048 probe
        // bytes rather than from the downloaded file.
        return PreparedInput(
            inputFiles = listOf(input),
            containerType = ContainerDetector.detect(probe),
            totalSegments = 1,
            downloadedBytes = downloadedBytes.get(),
        )
    }

    private suspend fun prepareHlsInput(
        request: RemuxRequest,
        http: RemuxHttpClient,
        taskDir: File,
    ): PreparedInput {
        val playlists = resolveHlsPlaylists(request.url, http)
        val videoPlaylist = playlists.videoPlaylist
        val audioPlaylist = playlists.audioPlaylist
        // Entries with the same sequence and uri pair collapse to the first one, while a repeated
        // uri with a different sequence is kept.
        val videoSegments = videoPlaylist.segments.distinctBy { it.sequence to it.uri }
        val audioSegments = audioPlaylist?.segments?.distinctBy { it.sequence to it.uri }
        // Only an empty video track fails the request; an empty or missing audio track just leaves
        // the output video-only.
        if (videoSegments.isEmpty()) {
            throw RemuxError.Playlist("HLS playlist contains no media segments")
        }
        // The total covers both tracks, so 10 video and 8 audio segments give 18, and both
        // download calls report against that same total.
        val totalSegmentCount = videoSegments.size + (audioSegments?.size ?: 0)
        emit(RemuxStage.DOWNLOADING, totalSegments = totalSegmentCount, message = "Downloading HLS segments")
        val downloadedBytes = AtomicLong(0)
        // A single start time and byte counter span both tracks, so any speed derived from them is
        // measured from the start of the video download.
        val startMs = System.currentTimeMillis()
        val videoDir = File(taskDir, "video_segments").apply { mkdirs() }
        val allowMissingSegments = request.options.allowMissingSegments
        val boundedConcurrency = request.options.boundedConcurrency
        val videoSegmentFiles = downloadSegments(
            segments = videoSegments,
            allowMissingSegments = allowMissingSegments,
            maxConcurrency = boundedConcurrency,
            http = http,
            segmentDir = videoDir,
            downloadedBytes = downloadedBytes,
            startMs = startMs,
            totalSegmentCount = totalSegmentCount,
        )
        val joinedVideoFile = File(taskDir, "joined_video.bin")
        // The container type comes only from the video track; the audio track's detected type is
        // discarded below.
        val containerType = concatenateSegments(videoPlaylist, videoSegmentFiles, http, joinedVideoFile)

        val inputFiles = mutableListOf(joinedVideoFile)
        // Both conditions are checked so that audioSegments smart-casts to a non-null list for the
        // call below.
        if (audioPlaylist != null && !audioSegments.isNullOrEmpty()) {
            val audioDir = File(taskDir, "audio_segments").apply { mkdirs() }
            val audioSegmentFiles = downloadSegments(
                segments = audioSegments,
                allowMissingSegments = allowMissingSegments,
                maxConcurrency = boundedConcurrency,
                http = http,
                segmentDir = audioDir,
                downloadedBytes = downloadedBytes,
                startMs = startMs,
                totalSegmentCount = totalSegmentCount,
            )
            val joinedAudioFile = File(taskDir, "joined_audio.bin")
            concatenateSegments(audioPlaylist, audioSegmentFiles, http, joinedAudioFile)
            // A zero-length joined audio file is dropped, for example when no audio segment file
            // is left and the playlist has no init segment.
            if (joinedAudioFile.exists() && joinedAudioFile.length() > 0) inputFiles += joinedAudioFile
        }
        return PreparedInput(
            inputFiles = inputFiles,
            containerType = containerType,
            totalSegments = totalSegmentCount,
            downloadedBytes = downloadedBytes.get(),
        )
    }

    private suspend fun resolveHlsPlaylists(playlistUrl: String, http: RemuxHttpClient): ResolvedHlsPlaylists {
        val parsed = parser.parse(http.fetchString(playlistUrl), playlistUrl)
        return when (parsed) {
            is PlaylistParseResult.Media -> ResolvedHlsPlaylists(parsed.playlist, null)
            is PlaylistParseResult.Master -> {
                val selectedVariant = VariantSelector.selectBest(parsed.playlist)
                // Only one level of master playlist is followed; a variant that is itself a master
                // is rejected.
                val variantParsed = parser.parse(http.fetchString(selectedVariant.uri), selectedVariant.uri)
                val variantPlaylist = when (variantParsed) {
                    is PlaylistParseResult.Media -> variantParsed.playlist
                    is PlaylistParseResult.Master ->
                        throw RemuxError.Playlist("Nested HLS master playlists are not supported")
                }
                ResolvedHlsPlaylists(
                    videoPlaylist = variantPlaylist,
                    audioPlaylist = resolveAudioRendition(parsed.playlist, selectedVariant.audioGroupId, http),
                )
            }
        }
    }

    private suspend fun resolveAudioRendition(
        master: HlsMasterPlaylist,
        audioGroupId: String?,
        http: RemuxHttpClient,
    ): HlsMediaPlaylist? {
        audioGroupId ?: return null
        // The filter keeps AUDIO renditions of the variant's group, compared case-insensitively on
        // type and exactly on groupId. Renditions without a uri are passed over, and the first one
        // with a uri after sorting is used.
        val rendition = master.renditions
            .filter { rendition -> rendition.type.equals("AUDIO", ignoreCase = true) && rendition.groupId == audioGroupId }
            .sortedWith(RemuxCoordinatorResolveAudioRenditionInlinedSortedByDescendingClosure())
            .firstOrNull { it.uri != null }
            ?: return null
        val audioUrl = rendition.uri ?: return null
        val parsed = parser.parse(http.fetchString(audioUrl), audioUrl)
        // An audio URL that yields a master playlist returns null, so the output continues without
        // audio instead of failing as a video master would.
        return when (parsed) {
            is PlaylistParseResult.Media -> parsed.playlist
            is PlaylistParseResult.Master -> null
        }
    }

    /**
     * The result has nullable entries, and totalSegmentCount defaults to this list's size when the
     * call covers just one track. coroutineScope waits for every child coroutine, and a failing
     * child cancels the others.
     */
    internal suspend fun downloadSegments(
        segments: List<HlsSegment>,
        allowMissingSegments: Boolean,
        maxConcurrency: Int,
        http: RemuxHttpClient,
        segmentDir: File,
        downloadedBytes: AtomicLong,
        startMs: Long,
        totalSegmentCount: Int = segments.size,
    ): List<SegmentFile?> = coroutineScope(
        RemuxCoordinatorDownloadSegmentsClosure2(
            maxConcurrency,
            http,
            segments,
            segmentDir,
            downloadedBytes,
            startMs,
            this,
            totalSegmentCount,
            allowMissingSegments,
        ),
    )

    private suspend fun concatenateSegments(
        playlist: HlsMediaPlaylist,
        segmentFiles: List<SegmentFile?>,
        http: RemuxHttpClient,
        inputFile: File,
    ): ContainerType {
        // When an init segment is present, its detected type wins; otherwise the first joined
        // segment's type is used.
        var containerType = ContainerType.UNKNOWN
        // Opening with append set to false truncates any earlier joined file at this path.
        FileOutputStream(inputFile, false).use { output ->
            playlist.initSegment?.let { initSegment ->
                val bytes = http.fetchBytes(initSegment.uri, initSegment.byteRange)
                containerType = ContainerDetector.detect(bytes)
                output.write(bytes)
            }
            // Null entries are skipped, so a missing segment leaves a gap in the output instead of
            // stopping the join.
            segmentFiles.filterNotNull()
                .sortedWith(RemuxCoordinatorConcatenateSegmentsLambdaInlinedSortedByClosure0x1())
                .forEach { segment ->
                    currentCoroutineContext().ensureActive()
                    // Each segment is read fully into memory before it is written, so peak memory
                    // use follows the largest segment.
                    val bytes = segment.file.readBytes()
                    if (containerType == ContainerType.UNKNOWN) containerType = segment.containerType
                    output.write(bytes)
                    // Each file is deleted once it has been copied. If cancellation stops the
                    // loop, the segments not yet copied stay on disk.
                    segment.file.delete()
                }
        }
        return containerType
    }


    /**
     * Only RemuxError.Network counts as a missing segment that may be skipped; any other failure
     * is not covered by this check.
     */
    internal fun Throwable.isAllowedMissingSegment(): Boolean =
        this is RemuxError.Network

    /**
     * Every field is set on each call, and any value left out is reported as 0 rather than carried
     * over from an earlier event.
     */
    internal fun emit(
        stage: RemuxStage,
        completedSegments: Int = 0,
        totalSegments: Int = 0,
        downloadedBytes: Long = 0,
        outputBytes: Long = 0,
        speedBytesPerSecond: Long = 0,
        message: String,
    ) {
        progressSink(
            RemuxProgress(
                stage = stage,
                completedSegments = completedSegments,
                totalSegments = totalSegments,
                downloadedBytes = downloadedBytes,
                outputBytes = outputBytes,
                speedBytesPerSecond = speedBytesPerSecond,
                message = message,
            ),
        )
    }

    /**
     * index records the segment's position, containerType is the type detected for the segment,
     * and isDiscontinuity is carried along but not read in this class.
     */
    internal data class SegmentFile(
        val index: Int,
        val file: File,
        val containerType: ContainerType,
        val isDiscontinuity: Boolean,
    )

    private data class ResolvedHlsPlaylists(
        val videoPlaylist: HlsMediaPlaylist,
        val audioPlaylist: HlsMediaPlaylist?,
    )

    internal data class PreparedInput(
        val inputFiles: List<File>,
        val containerType: ContainerType,
        val totalSegments: Int,
        val downloadedBytes: Long,
    )

    private companion object {
        /**
         * This is the number of leading bytes fetched for both the HLS check and container
         * detection.
         */
        const val PROBE_BYTES = 2048
    }
}
