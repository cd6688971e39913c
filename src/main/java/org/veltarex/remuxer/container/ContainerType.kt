/*
 * Container formats that ContainerDetector can report, with UNKNOWN when none match.
 */
package org.veltarex.remuxer.container

enum class ContainerType {
    MPEG_TS,
    MP4,
    FMP4,
    CMAF,
    AAC_ADTS,
    WEBVTT,
    UNKNOWN
}
