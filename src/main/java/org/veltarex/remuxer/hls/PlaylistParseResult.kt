/*
 * Sealed parse outcome, either Master or Media, so a `when` over it can be exhaustive.
 */
package org.veltarex.remuxer.hls

sealed interface PlaylistParseResult {
    data class Master(val playlist: HlsMasterPlaylist) : PlaylistParseResult
    data class Media(val playlist: HlsMediaPlaylist) : PlaylistParseResult
}
