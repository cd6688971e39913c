/*
 * Holds a media playlist's header values, optional init segment and segments.
 */
package org.veltarex.remuxer.hls

/**
 * Media playlist with its segments.
 */
data class HlsMediaPlaylist(
    val url: String,
    val version: Int?,
    val targetDurationUs: Long,
    val mediaSequence: Long,
    val isEndList: Boolean,
    val hasDiscontinuities: Boolean,
    val initSegment: HlsInitSegment?,
    val segments: List<HlsSegment>
) {
    /**
     * Without an end-list marker the playlist counts as live.
     */
    val isLive: Boolean get() = !isEndList
}
