/*
 * Rewrites an MP4 so its moov box sits directly after ftyp and before the media data.
 * readTopLevelBoxes lists the top-level boxes. relocate then loads moov into memory and works out
 * how far mdat shifts. patchBoxes walks moov's nested boxes and adds that shift to every stco and
 * co64 chunk offset. The output is ftyp, the patched moov, then the remaining boxes in their
 * original order, each copied by copyRange.
 */
package org.veltarex.remuxer.muxer

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile

object FastStartMp4 {
    /**
     * Returns false if the input is missing, is under 16 bytes, lacks an ftyp, moov or mdat box,
     * or throws. It returns true once the output is written or copied.
     */
    fun relocate(input: File, output: File): Boolean {
        if (!input.exists() || input.length() < 16L) return false
        return runCatching {
            RandomAccessFile(input, "r").use { source ->
                val boxes = readTopLevelBoxes(source)
                val ftyp = boxes.firstOrNull { it.type == "ftyp" } ?: return false
                val moov = boxes.firstOrNull { it.type == "moov" } ?: return false
                val mdat = boxes.firstOrNull { it.type == "mdat" } ?: return false
                // moov already precedes mdat: a plain copy is enough
                if (moov.start < mdat.start) {
                    input.copyTo(output, overwrite = true)
                    return true
                }

                // Patching rewrites offsets in place, so moov keeps its length and moov.size stays
                // valid in the offset sums below.
                val moovBytes = ByteArray(moov.size.toInt())
                source.seek(moov.start)
                source.readFully(moovBytes)
                val others = boxes.filter { it.type != "ftyp" && it.type != "moov" }
                // The new layout starts with ftyp and moov, so mdat's new start is their sizes
                // plus the sizes of the other boxes before it. Example: ftyp 32 bytes, mdat at 32
                // with 1000 bytes, moov of 200 bytes at 1032. Then mdat moves to 232, and delta is
                // 200.
                var offset = ftyp.size + moov.size
                var newMdatOffset = -1L
                others.forEach { box ->
                    if (box.type == "mdat") {
                        newMdatOffset = offset
                    }
                    offset += box.size
                }
                if (newMdatOffset < 0L) {
                    newMdatOffset = ftyp.size + moov.size
                }
                // Chunk offsets in moov must follow mdat to its new position
                val delta = newMdatOffset - mdat.start
                patchChunkOffsets(moovBytes, delta)

                BufferedOutputStream(FileOutputStream(output), DEFAULT_BUFFER_SIZE).use { out ->
                    copyRange(source, out, ftyp.start, ftyp.size)
                    out.write(moovBytes)
                    others.forEach { box -> copyRange(source, out, box.start, box.size) }
                }
                true
            }
        }.getOrDefault(false)
    }

    private data class Mp4Box(val type: String, val start: Long, val size: Long)

    /**
     * Walks the box headers from offset 0. A 32-bit size of 1 means a 64-bit size follows the
     * type. The scan stops at the first box smaller than its header or reaching past the file end,
     * so any bytes after that are not listed.
     */
    private fun readTopLevelBoxes(source: RandomAccessFile): List<Mp4Box> {
        val boxes = mutableListOf<Mp4Box>()
        val fileLength = source.length()
        var cursor = 0L
        while (cursor + 8L <= fileLength) {
            source.seek(cursor)
            val size32 = readUnsignedInt(source)
            val type = readAscii(source, 4)
            val headerSize = if (size32 == 1L) 16L else 8L
            val boxSize = if (size32 == 1L) source.readLong() else size32
            if (boxSize < headerSize || cursor + boxSize > fileLength) break
            boxes += Mp4Box(type, cursor, boxSize)
            cursor += boxSize
        }
        return boxes
    }

    private fun patchChunkOffsets(data: ByteArray, delta: Long) {
        patchBoxes(data, 0, data.size, delta)
    }

    /**
     * Every box other than stco and co64 has its payload parsed as child boxes. A child whose size
     * falls outside its parent's range ends that level.
     */
    private fun patchBoxes(data: ByteArray, start: Int, end: Int, delta: Long) {
        var cursor = start
        while (cursor + 8 <= end) {
            val size32 = readUInt32(data, cursor)
            val type = readAscii(data, cursor + 4, 4)
            val headerSize = if (size32 == 1L) 16 else 8
            // The 64-bit size is read only when 16 bytes fit. Otherwise boxSize stays 1, and the
            // check below rejects it.
            val boxSize = if (size32 == 1L && cursor + 16 <= end) readUInt64(data, cursor + 8) else size32
            if (boxSize < headerSize || cursor + boxSize > end) return
            when (type) {
                "stco" -> patchStco(data, cursor + headerSize, (cursor + boxSize).toInt(), delta)
                "co64" -> patchCo64(data, cursor + headerSize, (cursor + boxSize).toInt(), delta)
                else -> patchBoxes(data, cursor + headerSize, (cursor + boxSize).toInt(), delta)
            }
            cursor += boxSize.toInt()
        }
    }

    /**
     * The payload is 4 bytes of version and flags, a 4-byte entry count, then 32-bit offsets.
     * Patching stops early if the entries run past the payload end.
     */
    private fun patchStco(data: ByteArray, payloadStart: Int, payloadEnd: Int, delta: Long) {
        if (payloadStart + 8 > payloadEnd) return
        val count = readUInt32(data, payloadStart + 4).toInt()
        var pos = payloadStart + 8
        repeat(count) {
            if (pos + 4 > payloadEnd) return
            // writeUInt32 keeps only the low 32 bits of the sum.
            writeUInt32(data, pos, readUInt32(data, pos) + delta)
            pos += 4
        }
    }

    /**
     * Same layout as stco, but each entry is a 64-bit offset.
     */
    private fun patchCo64(data: ByteArray, payloadStart: Int, payloadEnd: Int, delta: Long) {
        if (payloadStart + 8 > payloadEnd) return
        val count = readUInt32(data, payloadStart + 4).toInt()
        var pos = payloadStart + 8
        repeat(count) {
            if (pos + 8 > payloadEnd) return
            writeUInt64(data, pos, readUInt64(data, pos) + delta)
            pos += 8
        }
    }

    /**
     * Copies in buffer-sized reads and stops early at end of file.
     */
    private fun copyRange(source: RandomAccessFile, out: java.io.OutputStream, start: Long, length: Long) {
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var remaining = length
        source.seek(start)
        while (remaining > 0L) {
            val read = source.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
            if (read <= 0) break
            out.write(buffer, 0, read)
            remaining -= read.toLong()
        }
    }

    /**
     * The mask keeps sizes of 2^31 and above from turning negative.
     */
    private fun readUnsignedInt(source: RandomAccessFile): Long = source.readInt().toLong() and 0xffffffffL

    private fun readAscii(source: RandomAccessFile, length: Int): String {
        val bytes = ByteArray(length)
        source.readFully(bytes)
        return String(bytes, Charsets.ISO_8859_1)
    }

    private fun readAscii(data: ByteArray, start: Int, length: Int): String =
        String(data.copyOfRange(start, start + length), Charsets.ISO_8859_1)

    /**
     * Big-endian: the first byte is the most significant.
     */
    private fun readUInt32(data: ByteArray, start: Int): Long =
        ((data[start].toLong() and 0xff shl 24) or
            ((data[start + 1].toLong() and 0xff) shl 16) or
            ((data[start + 2].toLong() and 0xff) shl 8) or
            (data[start + 3].toLong() and 0xff))

    private fun readUInt64(data: ByteArray, start: Int): Long {
        var value = 0L
        repeat(8) { index ->
            value = (value shl 8) or (data[start + index].toLong() and 0xff)
        }
        return value
    }

    private fun writeUInt32(data: ByteArray, start: Int, value: Long) {
        data[start] = ((value ushr 24) and 0xff).toByte()
        data[start + 1] = ((value ushr 16) and 0xff).toByte()
        data[start + 2] = ((value ushr 8) and 0xff).toByte()
        data[start + 3] = (value and 0xff).toByte()
    }

    private fun writeUInt64(data: ByteArray, start: Int, value: Long) {
        repeat(8) { index ->
            data[start + index] = ((value ushr ((7 - index) * 8)) and 0xff).toByte()
        }
    }
}
