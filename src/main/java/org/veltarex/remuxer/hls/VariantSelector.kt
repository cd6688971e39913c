package org.veltarex.remuxer.hls

/**
 * selectBest throws NoSuchElementException on empty variants; among exact ties, the earliest
 * listed variant wins.
 */
object VariantSelector {
    /**
     * Selects the best variant from a master playlist.
     *
     * Strategy: prefer the highest resolution (width * height, 0 when unknown).
     * If multiple variants share the same resolution, prefer the one with the
     * highest average bandwidth, falling back to the declared bandwidth.
     */
    fun selectBest(master: HlsMasterPlaylist): HlsVariant =
        master.variants.maxWith(
            compareBy<HlsVariant> { it.resolution?.let { r -> r.width * r.height } ?: 0 }
                .thenBy { it.averageBandwidth ?: it.bandwidth }
        )
}
