package org.veltarex.remuxer.hls

/**
 * Helper function for null-safe ByteArray comparison.
 */
internal fun contentEqualsNullable(a: ByteArray?, b: ByteArray?): Boolean {
    // Two nulls are equal, one null never equals an array, otherwise bytes are compared.
    return when {
        a == null && b == null -> true
        a == null || b == null -> false
        else -> a.contentEquals(b)
    }
}
