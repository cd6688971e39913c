/*
 * Feeds ContainerDetector.detect hand-built byte signatures and expects the matching ContainerType
 * for each.
 */
package org.veltarex.remuxer.container

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ContainerDetectorTest {
    /**
     * A 24-byte box: size field 24, the four-letter type, then 16 zero bytes.
     */
    private fun box(type: String) = byteArrayOf(0, 0, 0, 24) + type.toByteArray() + ByteArray(16)

    @Test
    fun `signatures of each container`() {
        // Sync bytes at 0 and 188 over 376 bytes count as MPEG-TS; one byte shorter gives UNKNOWN.
        val ts = ByteArray(376).also { it[0] = 0x47; it[188] = 0x47 }
        assertEquals(ContainerType.MPEG_TS, ContainerDetector.detect(ts))
        assertEquals(ContainerType.UNKNOWN, ContainerDetector.detect(ts.copyOf(375)))
        assertEquals(ContainerType.MP4, ContainerDetector.detect(box("ftyp")))
        assertEquals(ContainerType.FMP4, ContainerDetector.detect(box("moof")))
        assertEquals(ContainerType.CMAF, ContainerDetector.detect(box("styp")))
        assertEquals(ContainerType.AAC_ADTS, ContainerDetector.detect(byteArrayOf(0xFF.toByte(), 0xF1.toByte(), 0x50, 0x40)))
        // Leading whitespace before WEBVTT is accepted, while a playlist header is UNKNOWN.
        assertEquals(ContainerType.WEBVTT, ContainerDetector.detect("\n WEBVTT\n\n00:00.000 --> 00:01.000".toByteArray()))
        assertEquals(ContainerType.UNKNOWN, ContainerDetector.detect("#EXTM3U".toByteArray()))
    }
}
