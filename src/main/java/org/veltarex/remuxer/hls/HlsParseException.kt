package org.veltarex.remuxer.hls

/**
 * Thrown by HlsPlaylistParser for a playlist it cannot read.
 */
class HlsParseException(message: String) : Exception(message)
