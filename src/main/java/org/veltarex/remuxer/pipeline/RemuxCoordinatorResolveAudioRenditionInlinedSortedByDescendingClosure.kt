package org.veltarex.remuxer.pipeline

import org.veltarex.remuxer.hls.HlsRendition

/** Orders renditions so that default ones come first. */
class RemuxCoordinatorResolveAudioRenditionInlinedSortedByDescendingClosure : Comparator<HlsRendition> {
    /**
     * Arguments are swapped so true sorts before false: default renditions come first and the sort
     * is descending.
     */
    override fun compare(a: HlsRendition, b: HlsRendition): Int =
        compareValues(b.isDefault, a.isDefault)
}
