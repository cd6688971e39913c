package org.veltarex.remuxer.hls

/**
 * Master playlist containing variants and renditions.
 */
data class HlsMasterPlaylist(
    val url: String,
    val variants: List<HlsVariant>,
    val renditions: List<HlsRendition> = emptyList()
)
