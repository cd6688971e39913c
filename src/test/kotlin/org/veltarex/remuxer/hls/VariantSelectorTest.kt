/*
 * Checks which variant VariantSelector.selectBest returns from a master playlist, with each case
 * built by the variant helper.
 */
package org.veltarex.remuxer.hls

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class VariantSelectorTest {
    /**
     * Height is derived as width * 9 / 16, so 1280 gives 720; a null width gives no resolution.
     */
    private fun variant(uri: String, bandwidth: Long, average: Long?, width: Int?) =
        HlsVariant(uri, bandwidth, average, null, width?.let { HlsResolution(it, it * 9 / 16) }, null, null)

    private fun best(vararg variants: HlsVariant) = VariantSelector.selectBest(HlsMasterPlaylist("m", variants.toList())).uri

    @Test
    fun `resolution wins over bandwidth, then average bandwidth decides, falling back to bandwidth`() {
        // 1280 wide beats 640 despite 1_000 bandwidth, and the variant without a resolution loses
        // despite 20_000_000.
        assertEquals("big", best(variant("small", 9_000_000, null, 640), variant("big", 1_000, null, 1280), variant("none", 20_000_000, null, null)))
        // At equal width, an average of 3_000_000 beats 1_000_000 even though the declared
        // bandwidth is lower.
        assertEquals("avg", best(variant("declared", 5_000_000, 1_000_000, 1280), variant("avg", 4_000_000, 3_000_000, 1280)))
        assertEquals("declared", best(variant("declared", 5_000_000, null, 1280), variant("avg", 4_000_000, 3_000_000, 1280)))
    }
}
