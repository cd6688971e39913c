package org.veltarex.remuxer.muxer

import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.RandomAccessFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.mp4parser.muxer.DataSource
import org.mp4parser.muxer.Movie
import org.mp4parser.muxer.Track
import org.mp4parser.muxer.builder.DefaultMp4Builder
import org.mp4parser.muxer.container.mp4.MovieCreator
import org.mp4parser.muxer.tracks.AACTrackImpl
import org.mp4parser.muxer.tracks.h264.H264TrackImpl
import org.mp4parser.muxer.tracks.h265.H265TrackImpl
import org.mp4parser.muxer.FileDataSourceImpl
import org.mp4parser.muxer.FileRandomAccessSourceImpl
import org.veltarex.remuxer.api.RemuxError
import org.veltarex.remuxer.container.ContainerType

/**
 * JVM platform muxer built on mp4parser: extracts tracks from MPEG-TS, ISO BMFF
 * or raw AAC inputs and writes them into a single MP4 file.
 */
class JvmMuxer : PlatformMuxer {

    override suspend fun remux(
        inputs: List<File>,
        output: File,
        sourceContainer: ContainerType,
        fastStart: Boolean,
    ): RemuxedFileMetadata = withContext(Dispatchers.IO) {
        // Each input must exist and be non-empty; the error names the index of the failing input.
        require(inputs.isNotEmpty()) { "At least one input file is required" }
        for ((idx, input) in inputs.withIndex()) {
            require(input.exists() && input.length() > 0) { "Input media #$idx is empty: ${input.name}" }
        }

        output.parentFile?.mkdirs()
        // The muxed file is written beside the output under a suffixed name, so output is only
        // replaced once the container has been fully written.
        val tmpOutput = File(output.parentFile, output.name + ".muxing")
        val tmpFast = File(output.parentFile, output.name + ".optimized")

        // Cleanup
        tmpOutput.delete()
        // Leftovers from an earlier interrupted run are removed so they are never mistaken for
        // fresh results.
        tmpFast.delete()

        // The timestamp suffix keeps work directories of separate runs apart; the whole directory
        // is deleted in finally whether the remux succeeds or fails.
        val tmpDir = File(output.parentFile, ".remux_work_${System.currentTimeMillis()}")
        tmpDir.mkdirs()

        val dataSources = mutableListOf<Closeable>()

        try {
            // 1. Extract the tracks of every input file
            val tracks = mutableListOf<Track>()
            for (input in inputs) {
                // Cancellation is checked between inputs, because each extraction can demux a
                // whole file.
                coroutineContext.ensureActive()
                val extracted = extractTracks(input, sourceContainer, tmpDir)
                tracks.addAll(extracted.first)
                dataSources.addAll(extracted.second)
            }

            if (tracks.isEmpty()) {
                throw RemuxError.Unsupported("No audio/video tracks found in ${sourceContainer.name}")
            }

            // 2. Build the root Movie
            val movie = Movie()
            tracks.forEach { movie.addTrack(it) }

            coroutineContext.ensureActive()

            // 3. Build the ISO BMFF container
            val builder = DefaultMp4Builder()
            val container = builder.build(movie)

            // 4. Write to the temporary file
            FileOutputStream(tmpOutput).use { fos ->
                fos.channel.use { fc ->
                    container.writeContainer(fc)
                }
            }

            coroutineContext.ensureActive()

            // 5. Optional fast start (moov moved before mdat)
            val sourceForRename = if (fastStart) {
                // When relocate returns false the unoptimized tmpOutput is published unchanged, so
                // fast start is best effort and never fails the remux.
                val relocated = FastStartMp4.relocate(tmpOutput, tmpFast)
                if (relocated) tmpFast else tmpOutput
            } else {
                tmpOutput
            }

            // 6. Move on to the output file.
            if (output.exists()) {
                output.delete()
            }
            // renameTo can fail, for example across filesystems; the copy fallback writes the
            // bytes to output and then removes the temporary source.
            if (!sourceForRename.renameTo(output)) {
                // renameTo failed - copy instead.
                sourceForRename.inputStream().use { input ->
                    FileOutputStream(output).use { fos ->
                        input.copyTo(fos)
                    }
                }
                sourceForRename.delete()
            }

            // Cleanup
            if (tmpOutput.exists() && tmpOutput != output) tmpOutput.delete()
            if (tmpFast.exists() && tmpFast != output) tmpFast.delete()

            // Duration of the longest track
            val durationMs = tracks.maxOfOrNull { track ->
                val timeScale = track.trackMetaData.timescale
                // Converts track units to milliseconds, e.g. duration 900000 at timescale 90000
                // gives 10000 ms. A zero or negative timescale yields 0 instead of dividing by
                // zero.
                if (timeScale > 0) track.duration * 1000L / timeScale else 0L
            } ?: 0L

            RemuxedFileMetadata(
                durationMs = durationMs,
                bytesWritten = output.length(),
                sourceContainer = sourceContainer,
            )
        } catch (e: RemuxError) {
            // Typed remux errors are rethrown unchanged; any other exception is wrapped in
            // RemuxError.Muxing. Both paths delete a partially written output.
            output.delete()
            throw e
        } catch (e: Exception) {
            output.delete()
            throw RemuxError.Muxing("JVM muxer failed: ${e.message}", e)
        } finally {
            // Close all sources
            dataSources.forEach {
                // A close failure is swallowed so the remaining sources are still closed and the
                // work directory is still removed.
                try { it.close() } catch (_: Throwable) {}
            }
            // Clean the temp directory
            tmpDir.deleteRecursively()
        }
    }

    /**
     * Extracts the mp4parser tracks of a single input file.
     * Returns both the tracks and their sources - the caller must close the sources afterwards.
     */
    private fun extractTracks(
        input: File,
        container: ContainerType,
        workDir: File,
    ): Pair<List<Track>, List<Closeable>> = when (container) {
        ContainerType.MPEG_TS -> extractFromMpegTs(input, workDir)
        ContainerType.MP4, ContainerType.FMP4, ContainerType.CMAF -> extractFromIsoBmff(input)
        ContainerType.AAC_ADTS -> extractFromAac(input)
        else -> {
            // Unknown container: probe MPEG-TS first, then ISO BMFF
            runCatching { extractFromMpegTs(input, workDir) }
                .onSuccess { if (it.first.isNotEmpty()) return it else it.second.forEach(Closeable::close) }
            runCatching { extractFromIsoBmff(input) }
                .onSuccess { if (it.first.isNotEmpty()) return it else it.second.forEach(Closeable::close) }
            throw RemuxError.Unsupported("Unable to extract tracks from unknown container")
        }
    }

    /**
     * Demuxes MPEG-TS into elementary stream files and builds mp4parser tracks from them.
     */
    private fun extractFromMpegTs(
        input: File,
        workDir: File,
    ): Pair<List<Track>, List<DataSource>> {
        // Demux into H.264/H.265 video and ADTS AAC audio
        val demuxResult = TsDemuxer.demux(input, workDir)
        val tracks = mutableListOf<Track>()
        val sources = mutableListOf<DataSource>()

        // Video track
        demuxResult.videoFile?.let { esFile ->
            try {
                val ds = FileDataSourceImpl(esFile)
                // The source is registered before the track is built, so it is still closed if
                // H264TrackImpl throws.
                sources.add(ds)
                // Try H.264 first, then H.265
                tracks.add(H264TrackImpl(ds))
            } catch (_: Exception) {
                // The H.264 attempt may have already added its DataSource, so a second source is
                // opened for H.265 and both stay in the list to be closed in the finally block.
                try {
                    val ds = FileDataSourceImpl(esFile)
                    sources.add(ds)
                    tracks.add(H265TrackImpl(ds))
                } catch (_: Exception) {
                    // Neither AVC nor HEVC: skip the video track
                }
            }
        }

        // Audio track
        demuxResult.audioFile?.let { esFile ->
            try {
                val ds = FileDataSourceImpl(esFile)
                sources.add(ds)
                tracks.add(AACTrackImpl(ds))
            } catch (_: Exception) {
                // Not AAC: skip the audio track
            }
        }

        return tracks to sources
    }

    /**
     * Extract from ISO BMFF (MP4/fMP4/CMAF) using mp4parser MovieCreator.
     */
    private fun extractFromIsoBmff(
        input: File,
    ): Pair<List<Track>, List<Closeable>> {
        // The tracks read their samples from this file while the container is written, so it is
        // handed to the caller to close.
        val samples = FileRandomAccessSourceImpl(RandomAccessFile(input, "r"))
        val movie = runCatching {
            FileInputStream(input).use { MovieCreator.build(it.channel, samples, input.absolutePath) }
        }.onFailure { samples.close() }.getOrThrow()
        // Keep only video/audio tracks
        val tracks = movie.tracks.filter { track ->
            val handler = track.handler
            // Handlers other than "vide" and "soun", such as subtitle or hint tracks, are dropped.
            handler == "vide" || handler == "soun"
        }
        // DefaultMp4Builder writes edit durations in the wrong timescale, and an fMP4 edit of zero
        // duration (to the end) stays zero; both cut playback short, so tracks go out without edits.
        tracks.forEach { it.edits.clear() }
        return tracks to listOf(samples)
    }

    /**
     * Extract from raw AAC (ADTS) file.
     */
    private fun extractFromAac(
        input: File,
    ): Pair<List<Track>, List<DataSource>> {
        val ds = FileDataSourceImpl(input)
        val track = runCatching { AACTrackImpl(ds) }.onFailure { ds.close() }.getOrThrow()
        return listOf(track) to listOf(ds)
    }
}
