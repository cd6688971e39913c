package org.veltarex.remuxer.hls

/**
 * Byte range within a resource.
 */
data class HlsByteRange(
    val offset: Long,
    val length: Long
) {
    /**
     * Last byte covered, so offset 100 with length 50 ends at 149; a zero length gives offset
     * minus one.
     */
    val endInclusive: Long get() = offset + length - 1
}
