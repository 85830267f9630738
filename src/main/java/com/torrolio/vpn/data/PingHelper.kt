/*
 * Measures TCP connect latency to an endpoint and formats it; parseHost and parsePort split a
 * host:port string for measureTcp, and formatPing renders its nullable result.
 */
package com.torrolio.vpn.data

import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PingHelper {
    // TCP connect time in ms (at least 1), or null if the host is blank or unreachable
    suspend fun measureTcp(host: String, port: Int, timeoutMs: Int = 3500): Int? = withContext(Dispatchers.IO) {
        val clean = host.trim()
        if (clean.isBlank()) return@withContext null
        // The start time is taken before the address is built and connected, so name resolution
        // counts toward the measured time.
        val started = System.currentTimeMillis()
        runCatching {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(clean, port), timeoutMs)
            }
            (System.currentTimeMillis() - started).toInt().coerceAtLeast(1)
        }.getOrNull()
    }

    fun parseHost(endpoint: String): String {
        val value = endpoint.trim()
        if (value.isBlank()) return ""
        // Cuts at the first colon, so "host:443" gives "host".
        return value.substringBefore(':').trim()
    }

    fun parsePort(endpoint: String, defaultPort: Int): Int {
        // A missing colon or an out-of-range port falls back, so "h:99999" gives defaultPort.
        val raw = endpoint.substringAfter(':', "")
        return raw.toIntOrNull()?.takeIf { it in 1..65535 } ?: defaultPort
    }

    fun formatPing(ms: Int?): String = if (ms == null) "—" else "${ms}ms"
}
