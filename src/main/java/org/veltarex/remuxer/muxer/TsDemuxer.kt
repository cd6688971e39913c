package org.veltarex.remuxer.muxer

import java.io.File
import java.io.OutputStream

/**
 * Splits an MPEG-TS file (many HLS segments back to back) into the elementary streams of its first
 * video and first audio stream: Annex B H.264/H.265 and ADTS AAC.
 */
internal object TsDemuxer {
    private const val PACKET_BYTES = 188
    private const val SYNC_BYTE = 0x47
    private const val PAT_PID = 0

    private val VIDEO_STREAM_TYPES = setOf(0x1B, 0x24)
    private const val AAC_STREAM_TYPE = 0x0F

    /**
     * Each file is null when the stream has no such track or none of its bytes were found.
     */
    data class DemuxResult(val videoFile: File?, val audioFile: File?)

    fun demux(input: File, workDir: File): DemuxResult {
        workDir.mkdirs()
        val videoFile = File(workDir, "${input.nameWithoutExtension}_video.es")
        val audioFile = File(workDir, "${input.nameWithoutExtension}_audio.es")
        var pmtPid = -1
        var videoPid = -1
        var audioPid = -1
        val packet = ByteArray(PACKET_BYTES)

        /**
         * Both files are opened before any packet is read, so both always exist on disk, even when
         * a track is absent.
         */
        videoFile.outputStream().buffered().use { video ->
            audioFile.outputStream().buffered().use { audio ->
                input.inputStream().buffered().use { source ->
                    while (source.readNBytes(packet, 0, PACKET_BYTES) == PACKET_BYTES) {
                        // A packet without the sync byte is dropped whole; reading stays on
                        // 188-byte steps and does not search for the next sync byte.
                        if (packet.u8(0) != SYNC_BYTE) continue
                        val pid = packet.u13(1)
                        val payloadStart = (packet.u8(1) and 0x40) != 0
                        val adaptation = (packet.u8(3) shr 4) and 0x3
                        // 1: payload only, 2: adaptation field only, 3: both.
                        if (adaptation == 0 || adaptation == 2) continue
                        // The payload follows the 4-byte header, the adaptation_field_length byte
                        // and that many field bytes; a length of 7 puts it at byte 12.
                        val offset = if (adaptation == 3) 5 + packet.u8(4) else 4
                        // An adaptation field that reaches the packet end leaves no payload.
                        if (offset >= PACKET_BYTES) continue

                        when {
                            pid == PAT_PID && payloadStart && pmtPid < 0 -> pmtPid = readPmtPid(packet, offset)
                            // Only the first PMT seen is read; later PMT packets, even with other
                            // streams, change nothing.
                            pid == pmtPid && payloadStart && videoPid < 0 && audioPid < 0 -> {
                                val streams = readPmtStreams(packet, offset)
                                // Only the first video and the first AAC stream are kept; -1 never
                                // equals a 13-bit PID, so a missing track writes nothing.
                                videoPid = streams.firstOrNull { it.first in VIDEO_STREAM_TYPES }?.second ?: -1
                                audioPid = streams.firstOrNull { it.first == AAC_STREAM_TYPE }?.second ?: -1
                            }
                            pid == videoPid -> writePayload(packet, offset, payloadStart, video)
                            pid == audioPid -> writePayload(packet, offset, payloadStart, audio)
                        }
                    }
                }
            }
        }
        /**
         * An empty file is reported as null but is not deleted from workDir.
         */
        return DemuxResult(
            videoFile = videoFile.takeIf { it.length() > 0 },
            audioFile = audioFile.takeIf { it.length() > 0 },
        )
    }

    /**
     * Appends the packet's PES payload; at the start of a PES its header (9 bytes plus
     * PES_header_data_length) is skipped.
     */
    private fun writePayload(packet: ByteArray, offset: Int, payloadStart: Boolean, out: OutputStream) {
        var start = offset
        if (payloadStart) {
            if (offset + 9 > PACKET_BYTES) return
            // With PES_header_data_length 5 the payload starts at offset + 14.
            start = offset + 9 + packet.u8(offset + 8)
        }
        // A PES header reaching past the packet end writes nothing from this packet.
        if (start < PACKET_BYTES) out.write(packet, start, PACKET_BYTES - start)
    }

    /** The PID of the first program's PMT in a PAT section. */
    private fun readPmtPid(packet: ByteArray, offset: Int): Int {
        // The first payload byte is pointer_field; the section starts after it and the bytes it
        // counts.
        val section = offset + 1 + packet.u8(offset)
        // section_length counts from after its own 3 header bytes and includes the 4-byte CRC,
        // which is cut off. With section_length 13 the entries end at section + 12. A section
        // longer than one packet is read only up to the packet end.
        val sectionEnd = minOf(section + 3 + packet.u12(section + 1) - 4, PACKET_BYTES)
        // Program entries begin after 8 fixed bytes; each is program_number (2) and a PID (2).
        var entry = section + 8
        while (entry + 4 <= sectionEnd) {
            val program = (packet.u8(entry) shl 8) or packet.u8(entry + 1)
            // Program 0 points at the network information table, not a PMT.
            if (program != 0) return packet.u13(entry + 2)
            entry += 4
        }
        return -1
    }

    /** The (stream_type, elementary PID) pairs of a PMT section, in order. */
    private fun readPmtStreams(packet: ByteArray, offset: Int): List<Pair<Int, Int>> {
        val section = offset + 1 + packet.u8(offset)
        val sectionEnd = minOf(section + 3 + packet.u12(section + 1) - 4, PACKET_BYTES)
        // The PMT's fixed fields take 12 bytes, followed by program_info_length bytes of
        // descriptors.
        val programInfoLength = packet.u12(section + 10)
        val streams = mutableListOf<Pair<Int, Int>>()
        var entry = section + 12 + programInfoLength
        while (entry + 5 <= sectionEnd) {
            streams += packet.u8(entry) to packet.u13(entry + 1)
            // Each entry is 5 bytes plus its own ES_info_length of descriptors.
            entry += 5 + packet.u12(entry + 3)
        }
        return streams
    }

    private fun ByteArray.u8(index: Int): Int = this[index].toInt() and 0xFF

    /** The low 12 bits (lengths) or 13 bits (PIDs) of the two bytes at index. */
    private fun ByteArray.u12(index: Int): Int = ((u8(index) and 0x0F) shl 8) or u8(index + 1)

    private fun ByteArray.u13(index: Int): Int = ((u8(index) and 0x1F) shl 8) or u8(index + 1)
}
