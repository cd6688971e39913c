/*
 * Keeps fetched HLS key bytes by URI, holding at most 16 entries and removing the earliest
 * inserted first.
 */
package org.veltarex.remuxer.crypto

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.veltarex.remuxer.hls.HlsKey
import org.veltarex.remuxer.network.RemuxHttpClient

class KeyCache(
    private val httpClient: RemuxHttpClient
) {
    private val mutex = Mutex()
    private val cache = LinkedHashMap<String, ByteArray>()

    suspend fun resolve(key: HlsKey): ByteArray {
        // A key without a URI fails with IllegalStateException.
        val uri = key.uri ?: error("Encrypted HLS segment is missing a key URI")
        mutex.withLock {
            cache[uri]?.let { return it }
        }

        // The fetch runs outside the lock, so two callers can fetch the same URI at once. getOrPut
        // then keeps whichever bytes were stored first.
        val bytes = httpClient.fetchBytes(uri)
        return mutex.withLock {
            cache.getOrPut(uri) { bytes }.also { trim() }
        }
    }

    private fun trim() {
        while (cache.size > MAX_KEYS) {
            // Lookups do not reorder the map, so eviction follows insertion order, not recent use.
            val first = cache.keys.firstOrNull() ?: return
            cache.remove(first)
        }
    }

    private companion object {
        const val MAX_KEYS = 16
    }
}
