package org.veltarex.remuxer.hls

/**
 * Init segment/map.
 */
data class HlsInitSegment(
    val uri: String,
    val byteRange: HlsByteRange? = null
)
