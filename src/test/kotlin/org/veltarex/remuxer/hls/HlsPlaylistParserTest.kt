/*
 * Feeds HlsPlaylistParser playlist text with a fixed base URL and checks the parsed segments, keys
 * and variants, as well as the inputs it rejects with HlsParseException. Relative URIs resolve
 * against the base's folder, and absolute ones stay as written.
 */
package org.veltarex.remuxer.hls

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class HlsPlaylistParserTest {
    private val parser = HlsPlaylistParser()
    private val base = "http://host/path/index.m3u8"

    /**
     * Casts to the Media result, so a master playlist here fails the test with a
     * ClassCastException.
     */
    private fun media(text: String) = (parser.parse(text, base) as PlaylistParseResult.Media).playlist

    @Test
    fun `byte ranges with and without offset, and segments numbered from the media sequence`() {
        val playlist = media(
            """
            #EXTM3U
            #EXT-X-MEDIA-SEQUENCE:100
            #EXTINF:2.5,
            #EXT-X-BYTERANGE:500@0
            all.ts
            #EXTINF:2.5,
            #EXT-X-BYTERANGE:300
            all.ts
            #EXTINF:2.5,
            #EXT-X-BYTERANGE:200@1000
            all.ts
            #EXTINF:1,
            http://other/last.ts
            """.trimIndent(),
        )

        val segments = playlist.segments
        // A BYTERANGE without @offset continues after the previous range: 500@0 covers 0 to 499,
        // so the next 300 bytes start at 500; the last segment has no range and gets null.
        assertEquals(listOf(HlsByteRange(0, 500), HlsByteRange(500, 300), HlsByteRange(1000, 200), null), segments.map { it.byteRange })
        // Numbers start at EXT-X-MEDIA-SEQUENCE 100 and rise by one per segment.
        assertEquals(listOf(100L, 101L, 102L, 103L), segments.map { it.sequence })
        assertEquals(listOf("http://host/path/all.ts", "http://other/last.ts"), segments.map { it.uri }.distinct())
        // EXTINF 2.5 seconds becomes 2,500,000 microseconds.
        assertEquals(2_500_000L, segments[0].durationUs)
    }

    @Test
    fun `only the discontinuity tag itself marks a discontinuity`() {
        // DISCONTINUITY-SEQUENCE only sets a counter; only b.ts, which follows the tag, is marked.
        val playlist = media("#EXTM3U\n#EXT-X-DISCONTINUITY-SEQUENCE:3\n#EXTINF:1,\na.ts\n#EXT-X-DISCONTINUITY\n#EXTINF:1,\nb.ts")

        assertEquals(listOf(false, true), playlist.segments.map { it.isDiscontinuity })
    }

    @Test
    fun `key IV hex and quoted attributes holding commas`() {
        val key = media(
            """
            #EXTM3U
            #EXT-X-KEY:METHOD=AES-128,URI="keys/k.bin?a=1,b=2",IV=0x000102030405060708090A0B0C0D0E0F
            #EXTINF:1,
            s.ts
            """.trimIndent(),
        ).segments.single().key!!
        assertEquals(HlsKey.EncryptionMethod.AES_128, key.method)
        // The comma inside the quoted URI must not split the attribute list.
        assertEquals("http://host/path/keys/k.bin?a=1,b=2", key.uri)
        // The hex IV parses to the 16 bytes 0 through 15.
        assertArrayEquals(ByteArray(16) { it.toByte() }, key.iv)

        val master = (parser.parse(
            """
            #EXTM3U
            #EXT-X-STREAM-INF:BANDWIDTH=1000,CODECS="avc1.4d401f,mp4a.40.2",RESOLUTION=640x360,AUDIO="aud"
            v.m3u8
            """.trimIndent(),
            base,
        ) as PlaylistParseResult.Master).playlist
        val variant = master.variants.single()
        assertEquals("avc1.4d401f,mp4a.40.2", variant.codecs)
        assertEquals(HlsResolution(640, 360), variant.resolution)
        assertEquals("aud", variant.audioGroupId)
        // No SUBTITLES attribute, so no subtitle group.
        assertNull(variant.subtitleGroupId)
    }

    @Test
    fun `a document without the header or without segments is rejected`() {
        // Segments without the EXTM3U header are rejected.
        assertThrows<HlsParseException> { parser.parse("#EXTINF:1,\ns.ts", base) }
        // A header with no segments is rejected.
        assertThrows<HlsParseException> { parser.parse("#EXTM3U\n#EXT-X-ENDLIST", base) }
        // An IV of three hex digits, not the 32 a 16-byte IV needs, is rejected.
        assertThrows<HlsParseException> { media("#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"k\",IV=0x123\n#EXTINF:1,\ns.ts") }
    }
}
