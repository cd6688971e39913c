/*
 * Chooses a ContainerType for a media payload, first from the MIME type when one is given and then
 * by sniffing the leading bytes. The checks run in order: MPEG-TS sync bytes, an MP4 box type, an
 * ADTS sync word, then a WEBVTT text header. UNKNOWN is returned when none match.
 */
package org.veltarex.remuxer.container

object ContainerDetector {
    private const val TS_SYNC: Byte = 0x47

    fun detect(data: ByteArray, mimeType: String? = null): ContainerType {
        // A matching MIME type decides the result before any bytes are looked at, so "audio/mp4"
        // returns FMP4 even for data that starts with an ftyp box.
        val mime = mimeType.orEmpty().lowercase()
        if (mime.contains("mp2t") || mime.contains("mpegts")) return ContainerType.MPEG_TS
        if (mime.contains("mp4") || mime.contains("m4s")) return ContainerType.FMP4
        if (mime.contains("aac")) return ContainerType.AAC_ADTS
        if (mime.contains("webvtt") || mime.contains("vtt")) return ContainerType.WEBVTT

        // TS packets are 188 bytes long, so the sync byte 0x47 must appear at offset 0 and again
        // at offset 188.
        if (data.size >= 376 && data[0] == TS_SYNC && data[188] == TS_SYNC) return ContainerType.MPEG_TS
        if (data.size >= 564 && data[0] == TS_SYNC && data[188] == TS_SYNC && data[376] == TS_SYNC) return ContainerType.MPEG_TS

        if (data.size >= 8) {
            // Bytes 4 to 7 hold the type of the first box, after its 4-byte size field.
            val box = data.asAscii(4, 4)
            when (box) {
                "ftyp" -> return ContainerType.MP4
                "moof" -> return ContainerType.FMP4
                "styp" -> return ContainerType.CMAF
            }
        }

        // ADTS starts with a 12-bit sync word, so a first byte of 0xFF and a second byte such as
        // 0xF1 both pass.
        if (data.size >= 2 && data[0] == 0xFF.toByte() && (data[1].toInt() and 0xF0) == 0xF0) {
            return ContainerType.AAC_ADTS
        }

        // At most 32 bytes are decoded, and invalid UTF-8 is replaced rather than thrown. Leading
        // whitespace is dropped before the WEBVTT check.
        val prefix = data.decodeToString(0, data.size.coerceAtMost(32), throwOnInvalidSequence = false).trimStart()
        if (prefix.startsWith("WEBVTT", ignoreCase = true)) return ContainerType.WEBVTT

        return ContainerType.UNKNOWN
    }

    private fun ByteArray.asAscii(start: Int, length: Int): String =
        String(copyOfRange(start, start + length), Charsets.ISO_8859_1)
}
