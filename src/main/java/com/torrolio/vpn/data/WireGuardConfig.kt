/*
 * Holds one WireGuard tunnel's keys, endpoint and addressing and renders them as config text: an
 * [Interface] section, a blank line, then a [Peer] section.
 */
package com.torrolio.vpn.data

data class WireGuardConfig(
    val privateKey: String = "",
    val publicKey: String = "",
    val serverPublicKey: String = "",
    val endpoint: String = "",
    val address: String = "",
    val allowedIps: String = "0.0.0.0/0",
    val dns: String = "1.1.1.1",
    val keepalive: Int = 25
) {

    /**
     * allowedIps, dns and keepalive are not checked because toConf falls back to a default for
     * them or leaves their lines out.
     */
    val isReady: Boolean
        get() =
            privateKey.isNotBlank() &&
                    serverPublicKey.isNotBlank() &&
                    endpoint.isNotBlank() &&
                    address.isNotBlank()

    fun toConf(): String {

        return buildString {

            appendLine("[Interface]")

            appendLine(
                "PrivateKey = $privateKey"
            )

            appendLine(
                "Address = $address"
            )

            appendLine(
                "MTU = 1280"
            )

            // A blank dns drops the DNS line rather than writing an empty value.
            if (dns.isNotBlank()) {

                appendLine(
                    "DNS = $dns"
                )
            }

            appendLine()

            appendLine("[Peer]")

            appendLine(
                "PublicKey = $serverPublicKey"
            )

            appendLine(
                "Endpoint = $endpoint"
            )

            appendLine(
                "AllowedIPs = ${allowedIps.ifBlank { "0.0.0.0/0" }}"
            )

            // Zero or a negative value leaves the line out, while the default 25 writes
            // PersistentKeepalive = 25.
            if (keepalive > 0) {

                appendLine(
                    "PersistentKeepalive = $keepalive"
                )
            }
        }
    }
}
