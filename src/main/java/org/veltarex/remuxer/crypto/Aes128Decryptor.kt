/*
 * Decrypts HLS segments whose key method is AES-128, using AES in CBC mode with the fetched key
 * bytes. It tries PKCS5 padding first. If that fails, it retries without padding, but only when
 * the segment length is a multiple of 16. Any failure that is left is wrapped in
 * RemuxError.Unsupported.
 */
package org.veltarex.remuxer.crypto

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.veltarex.remuxer.api.RemuxError
import org.veltarex.remuxer.hls.HlsKey

class Aes128Decryptor {
    fun decrypt(segment: ByteArray, keyBytes: ByteArray, key: HlsKey, sequence: Long): ByteArray {
        // Segments using any other method are returned unchanged.
        if (key.method != HlsKey.EncryptionMethod.AES_128) return segment
        if (keyBytes.size != AES_KEY_BYTES) {
            throw RemuxError.Unsupported("AES-128 key must be $AES_KEY_BYTES bytes, got ${keyBytes.size}")
        }

        // An IV stated in the playlist key takes precedence over the one derived from the sequence
        // number.
        val iv = key.iv ?: sequenceIv(sequence)
        return try {
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(keyBytes, "AES"), IvParameterSpec(iv))
            cipher.doFinal(segment)
        } catch (error: Throwable) {
            try {
                // If the length is not block-aligned, the original error is rethrown here and then
                // wrapped by the catch below.
                if (segment.size % AES_BLOCK_BYTES != 0) throw error
                val cipher = Cipher.getInstance("AES/CBC/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(keyBytes, "AES"), IvParameterSpec(iv))
                cipher.doFinal(segment)
            } catch (fallbackError: Throwable) {
                throw RemuxError.Unsupported(
                    "AES-128 segment decrypt failed: ${fallbackError.message}",
                    fallbackError
                )
            }
        }
    }

    // Default IV: the sequence number, big-endian, in the last 8 bytes.
    private fun sequenceIv(sequence: Long): ByteArray {
        val output = ByteArray(AES_BLOCK_BYTES)
        var value = sequence
        // Only indices 15 down to 8 are written, so the first 8 bytes stay zero. For example,
        // sequence 0x0102 sets byte 14 to 0x01 and byte 15 to 0x02.
        for (i in output.lastIndex downTo 8) {
            output[i] = (value and 0xff).toByte()
            value = value ushr 8
        }
        return output
    }

    private companion object {
        const val AES_KEY_BYTES = 16
        const val AES_BLOCK_BYTES = 16
    }
}
