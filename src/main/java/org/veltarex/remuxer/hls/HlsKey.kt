/*
 * Identifies an encryption key by method, URI and IV, replacing data-class equality so IVs compare
 * by content rather than array identity.
 */
package org.veltarex.remuxer.hls

/**
 * Encryption key reference.
 */
data class HlsKey(
    val method: EncryptionMethod,
    val uri: String?,
    val iv: ByteArray?
) {
    enum class EncryptionMethod {
        NONE,
        AES_128,
        SAMPLE_AES,
        UNKNOWN
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is HlsKey) return false

        return method == other.method &&
               uri == other.uri &&
               contentEqualsNullable(iv, other.iv)
    }

    override fun hashCode(): Int {
        var result = method.hashCode()
        result = 31 * result + (uri?.hashCode() ?: 0)
        // Content hash of the IV keeps hashCode consistent with equals; a null IV contributes 0.
        result = 31 * result + (iv?.contentHashCode() ?: 0)
        return result
    }
}
