/*
 * Holds an OpenVPN config as Base64 text along with its remote endpoint and protocol. fromRawText
 * builds one from raw config text, and decodeConfig turns it back into text.
 */
package com.torrolio.vpn.data

import android.util.Base64

/**
 * Minimal OpenVPN connection payload.
 */
data class OpenVpnConfig(
    val configBase64: String = "",
    val remote: String = "",
    val protocol: String = "tcp",
) {
    val isReady: Boolean get() = configBase64.isNotBlank() && remote.isNotBlank()

    /**
     * Returns null instead of throwing when the stored Base64 cannot be decoded.
     */
    fun decodeConfig(): String? = try {
        String(Base64.decode(configBase64, Base64.DEFAULT), Charsets.UTF_8)
    } catch (_: Throwable) {
        null
    }

    /**
     * For example, "host:443" gives "host"; a remote starting with ':' falls back to the whole
     * trimmed value.
     */
    fun remoteHost(): String =
        remote.substringBefore(':').trim().ifBlank { remote.trim() }

    companion object {
        fun fromRawText(raw: String): OpenVpnConfig? {
            // Only the first remote line is used, and the result is null when there is no remote
            // line.
            val text = raw.replace("\r\n", "\n").trim()
            if (text.isBlank()) return null

            val remoteMatch = Regex(
                """(?im)^\s*remote\s+(\S+)(?:\s+(\d+))?"""
            ).find(text) ?: return null

            val host = remoteMatch.groupValues[1].trim()
            if (host.isBlank()) return null
            // A remote line without a numeric port gets "443".
            val port = remoteMatch.groupValues.getOrNull(2)?.trim()
                .orEmpty()
                .ifBlank { "443" }

            val proto = Regex("""(?im)^\s*proto\s+(\S+)""")
                .find(text)
                ?.groupValues
                ?.getOrNull(1)
                ?.lowercase()
                ?: "tcp"

            return OpenVpnConfig(
                configBase64 = Base64.encodeToString(
                    text.toByteArray(Charsets.UTF_8),
                    Base64.NO_WRAP
                ),
                remote = "$host:$port",
                protocol = proto,
            )
        }
    }
}
