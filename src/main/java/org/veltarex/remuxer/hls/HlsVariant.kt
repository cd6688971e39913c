/*
 * One variant entry: only uri and bandwidth are required, other attributes may be null.
 */
package org.veltarex.remuxer.hls

data class HlsVariant(
    val uri: String,
    val bandwidth: Long,
    val averageBandwidth: Long?,
    val codecs: String?,
    val resolution: HlsResolution?,
    val audioGroupId: String?,
    val subtitleGroupId: String?,
)
