/*
 * Checks FastStartMp4.relocate on a fixture whose moov box follows mdat. In the output, moov must
 * come before mdat. Every stco chunk offset must move by the same positive amount, and the single
 * track's sample bytes must be unchanged.
 */
package org.veltarex.remuxer.muxer

import java.io.File
import java.nio.file.Path

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.mp4parser.IsoFile
import org.mp4parser.boxes.iso14496.part12.ChunkOffsetBox
import org.mp4parser.muxer.container.mp4.MovieCreator
import org.mp4parser.tools.Path as BoxPath
import org.veltarex.remuxer.media

class FastStartMp4Test {
    @TempDir
    lateinit var dir: Path

    /**
     * Returns the top-level box types in file order and the first stco table found; the !! throws
     * if the file has no such box.
     */
    private fun layout(file: File): Pair<List<String>, LongArray> = IsoFile(file.absolutePath).use { iso ->
        iso.boxes.map { it.type } to BoxPath.getPath<ChunkOffsetBox>(iso, "moov/trak/mdia/minf/stbl/stco")!!.chunkOffsets
    }

    /**
     * Copies each sample's remaining bytes into a list so the two files compare by value.
     */
    private fun samples(file: File): List<List<Byte>> =
        MovieCreator.build(file.absolutePath).tracks.single().samples.map { sample -> sample.asByteBuffer().let { ByteArray(it.remaining()).also(it::get) }.toList() }

    @Test
    fun `moov after mdat is moved in front with its chunk offsets shifted`() {
        val input = dir.resolve("tail.mp4").toFile().apply { writeBytes(media("tail.mp4")) }
        val output = dir.resolve("fast.mp4").toFile()

        assertTrue(FastStartMp4.relocate(input, output))

        // The input is read only after relocating, so the moov-after-mdat check also shows
        // relocate left the input in place.
        val (before, oldOffsets) = layout(input)
        val (after, newOffsets) = layout(output)
        assertTrue(before.indexOf("moov") > before.indexOf("mdat"))
        assertTrue(after.indexOf("moov") < after.indexOf("mdat"))
        // If the first offset goes from 48 to 1048, the shift is 1000, and every other offset must
        // also grow by exactly 1000.
        val shift = newOffsets[0] - oldOffsets[0]
        assertTrue(shift > 0)
        assertEquals(oldOffsets.map { it + shift }, newOffsets.toList())
        assertEquals(samples(input), samples(output))
    }
}
