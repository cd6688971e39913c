/*
 * Orders segment files by ascending index so downloaded pieces can be put back in playlist order.
 */
package org.veltarex.remuxer.pipeline

internal class RemuxCoordinatorConcatenateSegmentsLambdaInlinedSortedByClosure0x1 : Comparator<RemuxCoordinator.SegmentFile> {
    override fun compare(a: RemuxCoordinator.SegmentFile, b: RemuxCoordinator.SegmentFile): Int =
        compareValues(a.index, b.index)
}
