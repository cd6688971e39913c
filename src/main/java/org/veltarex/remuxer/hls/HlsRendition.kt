/*
 * Holds one alternative rendition read from an #EXT-X-MEDIA tag.
 */
package org.veltarex.remuxer.hls

data class HlsRendition(
    val type: String,
    val groupId: String?,
    val name: String?,
    val uri: String?,
    val language: String?,
    val isDefault: Boolean,
)
