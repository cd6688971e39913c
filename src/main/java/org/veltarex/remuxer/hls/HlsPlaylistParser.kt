/*
 * Parses HLS playlist text into either a master result or a media result. parse normalizes the
 * text, checks the #EXTM3U header and treats the playlist as master when any line starts with
 * #EXT-X-STREAM-INF. The master path collects #EXT-X-MEDIA renditions and pairs each stream-info
 * tag with the next URI line. The media path walks the lines once. State such as the key, sequence
 * counter and byte-range end carries forward across segments, while per-segment state is cleared
 * after each URI line. Every URI is resolved against the playlist URL, and HlsParseException is
 * thrown for a missing header or an empty result.
 */
package org.veltarex.remuxer.hls

import java.net.URI

internal class HlsPlaylistParser {
    fun parse(content: String, playlistUrl: String): PlaylistParseResult {
        // CRLF is turned into LF so no line keeps a trailing carriage return, and trim lets
        // leading blank lines pass the header check.
        val normalized = content.replace("\r\n", "\n").trim()
        if (!normalized.startsWith("#EXTM3U")) {
            throw HlsParseException("Playlist is missing #EXTM3U header")
        }

        val isMaster = normalized.lineSequence().any { it.startsWith("#EXT-X-STREAM-INF") }
        return if (isMaster) {
            PlaylistParseResult.Master(parseMaster(normalized, playlistUrl))
        } else {
            PlaylistParseResult.Media(parseMedia(normalized, playlistUrl))
        }
    }

    private fun parseMaster(content: String, playlistUrl: String): HlsMasterPlaylist {
        val lines = content.lines()
        val variants = mutableListOf<HlsVariant>()
        val renditions = mutableListOf<HlsRendition>()

        // Holds the attributes of the latest #EXT-X-STREAM-INF until the next non-comment line
        // uses them; URI lines that arrive while this is null are skipped.
        var pendingStreamAttributes: Map<String, String>? = null

        for (rawLine in lines) {
            val line = rawLine.trim()
            when {
                line.startsWith("#EXT-X-MEDIA:") -> {
                    val attrs = parseAttributes(line.substringAfter(":"))
                    // A missing TYPE becomes an empty string, and DEFAULT counts only when it
                    // equals YES ignoring case, so an absent attribute gives false.
                    renditions += HlsRendition(
                        type = attrs["TYPE"].orEmpty(),
                        groupId = attrs["GROUP-ID"],
                        name = attrs["NAME"],
                        uri = attrs["URI"]?.resolve(playlistUrl),
                        language = attrs["LANGUAGE"],
                        isDefault = attrs["DEFAULT"].equals("YES", ignoreCase = true),
                    )
                }
                line.startsWith("#EXT-X-STREAM-INF:") -> {
                    pendingStreamAttributes = parseAttributes(line.substringAfter(":"))
                }
                line.isNotEmpty() && !line.startsWith("#") && pendingStreamAttributes != null -> {
                    val attrs = pendingStreamAttributes
                    // A missing or non-numeric BANDWIDTH becomes 0, and a malformed RESOLUTION
                    // becomes null instead of failing the parse.
                    variants += HlsVariant(
                        uri = line.resolve(playlistUrl),
                        bandwidth = attrs["BANDWIDTH"]?.toLongOrNull() ?: 0L,
                        averageBandwidth = attrs["AVERAGE-BANDWIDTH"]?.toLongOrNull(),
                        codecs = attrs["CODECS"],
                        resolution = attrs["RESOLUTION"]?.toResolution(),
                        audioGroupId = attrs["AUDIO"],
                        subtitleGroupId = attrs["SUBTITLES"],
                    )
                    // Clearing the attributes means one stream-info tag yields at most one
                    // variant.
                    pendingStreamAttributes = null
                }
            }
        }

        if (variants.isEmpty()) {
            throw HlsParseException("Master playlist has no variants")
        }

        return HlsMasterPlaylist(
            url = playlistUrl,
            variants = variants,
            renditions = renditions,
        )
    }

    private fun parseMedia(content: String, playlistUrl: String): HlsMediaPlaylist {
        val segments = mutableListOf<HlsSegment>()

        var version: Int? = null
        var targetDurationUs = 0L
        var mediaSequence = 0L
        // Starts at the media sequence and rises by one per segment, so #EXT-X-MEDIA-SEQUENCE:100
        // numbers the segments 100, 101 and 102.
        var currentSequence = 0L
        var pendingDurationUs = 0L
        var pendingTitle: String? = null
        // A key applies to every later segment until another #EXT-X-KEY replaces it.
        var currentKey: HlsKey? = null
        var pendingByteRange: HlsByteRange? = null
        // Offset used when a byte range omits its @offset part; only #EXT-X-BYTERANGE advances it.
        var lastByteRangeEnd = 0L
        var initSegment: HlsInitSegment? = null
        var hasDiscontinuities = false
        var nextSegmentDiscontinuity = false
        var isEndList = false

        for (rawLine in content.lineSequence()) {
            val line = rawLine.trim()
            if (line.isEmpty()) continue

            when {
                line.startsWith("#EXT-X-VERSION:") -> version = line.substringAfter(":").toIntOrNull()
                line.startsWith("#EXT-X-TARGETDURATION:") ->
                    targetDurationUs = line.substringAfter(":").toDoubleOrNull()?.secondsToUs() ?: 0L
                line.startsWith("#EXT-X-MEDIA-SEQUENCE:") -> {
                    mediaSequence = line.substringAfter(":").toLongOrNull() ?: 0L
                    currentSequence = mediaSequence
                }
                line.startsWith("#EXT-X-KEY:") -> {
                    currentKey = parseKey(
                        attrs = line.substringAfter(":"),
                        playlistUrl = playlistUrl,
                    )
                }
                line.startsWith("#EXT-X-MAP:") -> {
                    val attrs = parseAttributes(line.substringAfter(":"))
                    // A map tag without a URI is ignored, and a later map replaces an earlier one,
                    // so only the last is returned.
                    attrs["URI"]?.resolve(playlistUrl)?.let { uri ->
                        initSegment = HlsInitSegment(
                            uri = uri,
                            byteRange = attrs["BYTERANGE"]?.toByteRange(lastByteRangeEnd),
                        )
                    }
                }
                line.startsWith("#EXT-X-BYTERANGE:") -> {
                    // For example, 1000@500 gives offset 500 and length 1000 and moves the end to
                    // 1500, so a following 200 gives offset 1500.
                    pendingByteRange = line.substringAfter(":").toByteRange(lastByteRangeEnd)
                    pendingByteRange?.let { range ->
                        lastByteRangeEnd = range.offset + range.length
                    }
                }
                // An exact match, so #EXT-X-DISCONTINUITY-SEQUENCE marks no discontinuity.
                line == "#EXT-X-DISCONTINUITY" -> {
                    hasDiscontinuities = true
                    nextSegmentDiscontinuity = true
                }
                line.startsWith("#EXT-X-ENDLIST") -> isEndList = true
                line.startsWith("#EXTINF:") -> {
                    val value = line.substringAfter(":")
                    // For "4.5,Intro" this gives 4500000 microseconds and the title Intro; "4.5,"
                    // or "4.5" leaves the title null.
                    pendingDurationUs = value.substringBefore(",").toDoubleOrNull()?.secondsToUs() ?: 0L
                    pendingTitle = value.substringAfter(",", "").ifBlank { null }
                }
                // Any non-tag line is a segment URI, and it takes all pending values; tags that
                // are not matched above fall through with no effect.
                !line.startsWith("#") -> {
                    segments += HlsSegment(
                        uri = line.resolve(playlistUrl),
                        sequence = currentSequence,
                        durationUs = pendingDurationUs,
                        title = pendingTitle,
                        byteRange = pendingByteRange,
                        key = currentKey,
                        isDiscontinuity = nextSegmentDiscontinuity,
                    )
                    // Per-segment values are cleared here, so a segment without its own #EXTINF
                    // gets duration 0 and no title or byte range.
                    currentSequence += 1
                    pendingDurationUs = 0L
                    pendingTitle = null
                    pendingByteRange = null
                    nextSegmentDiscontinuity = false
                }
            }
        }

        if (segments.isEmpty()) {
            throw HlsParseException("Media playlist has no segments")
        }

        return HlsMediaPlaylist(
            url = playlistUrl,
            version = version,
            targetDurationUs = targetDurationUs,
            mediaSequence = mediaSequence,
            isEndList = isEndList,
            hasDiscontinuities = hasDiscontinuities,
            initSegment = initSegment,
            segments = segments,
        )
    }

    private fun parseKey(attrs: String, playlistUrl: String): HlsKey {
        val values = parseAttributes(attrs)
        // Matching is case-insensitive, a missing METHOD means no encryption, and the three
        // sample-based methods share one value.
        val method = when (values["METHOD"]?.uppercase()) {
            null, "NONE" -> HlsKey.EncryptionMethod.NONE
            "AES-128" -> HlsKey.EncryptionMethod.AES_128
            "SAMPLE-AES", "SAMPLE-AES-CTR", "SAMPLE-AES-CENC" -> HlsKey.EncryptionMethod.SAMPLE_AES
            else -> HlsKey.EncryptionMethod.UNKNOWN
        }

        return HlsKey(
            method = method,
            uri = values["URI"]?.resolve(playlistUrl),
            iv = values["IV"]?.hexToBytes(),
        )
    }

    // Parses KEY=VALUE pairs separated by commas; quoted values may contain commas.
    private fun parseAttributes(value: String): Map<String, String> {
        val out = linkedMapOf<String, String>()
        var index = 0

        while (index < value.length) {
            val keyStart = index
            // Scans to the next '='; leftover text with no '=' ends the loop and is dropped.
            while (index < value.length && value[index] != '=') index++
            if (index >= value.length) break

            val key = value.substring(keyStart, index).trim()
            index++

            val parsedValue = if (index < value.length && value[index] == '"') {
                index++
                val valueStart = index
                while (index < value.length && value[index] != '"') index++
                val result = value.substring(valueStart, index)
                // Steps past the closing quote; an unterminated quote takes the rest of the
                // string.
                if (index < value.length) index++
                result
            } else {
                val valueStart = index
                // An unquoted value runs to the next comma and is trimmed.
                while (index < value.length && value[index] != ',') index++
                value.substring(valueStart, index).trim()
            }

            if (key.isNotEmpty()) {
                // A repeated key overwrites the earlier value, and the map keeps first-insertion
                // order.
                out[key] = parsedValue
            }

            if (index < value.length && value[index] == ',') {
                index++
            }
        }

        return out
    }

    private fun String.toResolution(): HlsResolution? {
        val width = substringBefore("x").toIntOrNull() ?: return null
        // "1920x1080" gives 1920 by 1080; "1920" has no x, so the height text is empty and null is
        // returned.
        val height = substringAfter("x", "").toIntOrNull() ?: return null
        return HlsResolution(width, height)
    }

    private fun String.toByteRange(previousEnd: Long): HlsByteRange? {
        val lengthValue = substringBefore("@").toLongOrNull() ?: return null
        // A missing or non-numeric offset falls back to the end of the previous range.
        val offsetValue = substringAfter("@", "").toLongOrNull() ?: previousEnd
        return HlsByteRange(offset = offsetValue, length = lengthValue)
    }

    private fun String.hexToBytes(): ByteArray {
        // "0x0A1B" becomes the two bytes 0x0A and 0x1B; an odd digit count throws.
        val clean = removePrefix("0x").removePrefix("0X")
        if (clean.length % 2 != 0) {
            throw HlsParseException("Invalid AES IV hex length")
        }

        val out = ByteArray(clean.length / 2)
        for (i in out.indices) {
            out[i] = clean.substring(i * 2, i * 2 + 2).toInt(16).toByte()
        }
        return out
    }

    /**
     * 4.5 seconds becomes 4500000 microseconds; negative inputs are clamped to 0.
     */
    private fun Double.secondsToUs(): Long = (this * 1_000_000L).toLong().coerceAtLeast(0L)

    private fun String.resolve(baseUrl: String): String {
        if (startsWith("http://", ignoreCase = true) || startsWith("https://", ignoreCase = true)) {
            return this
        }
        return URI(baseUrl).resolve(this).toString()
    }
}
