/*
 * Holds a variant's pixel width and height, parsed from "WIDTHxHEIGHT".
 */
package org.veltarex.remuxer.hls

data class HlsResolution(
    val width: Int,
    val height: Int,
)
