/*
 * Describes one playlist segment entry; byte range, key and discontinuity flag default to absent.
 */
package org.veltarex.remuxer.hls

data class HlsSegment(
    val uri: String,
    val sequence: Long,
    val durationUs: Long,
    val title: String?,
    val byteRange: HlsByteRange? = null,
    val key: HlsKey? = null,
    val isDiscontinuity: Boolean = false,
)
