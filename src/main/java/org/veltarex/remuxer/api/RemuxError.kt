/*
 * Defines a closed set of remux failure exceptions, each carrying a message and optional cause, so
 * callers can branch exhaustively.
 */
package org.veltarex.remuxer.api

sealed class RemuxError(
    override val message: String,
    override val cause: Throwable? = null
) : Exception(message, cause) {
    class Network(message: String, cause: Throwable? = null) : RemuxError(message, cause)
    class Playlist(message: String, cause: Throwable? = null) : RemuxError(message, cause)
    class Unsupported(message: String, cause: Throwable? = null) : RemuxError(message, cause)
    class Muxing(message: String, cause: Throwable? = null) : RemuxError(message, cause)
    /**
     * Takes no arguments; its message is always fixed.
     */
    class Cancelled : RemuxError("Remux task cancelled")
}
