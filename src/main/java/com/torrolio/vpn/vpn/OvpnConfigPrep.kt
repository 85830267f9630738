/*
 * Rewrites a raw OpenVPN config for the client through regex edits applied in order: it strips
 * user and group lines, moves a protocol off the remote line, widens the data ciphers around the
 * declared cipher, and embeds the credentials inline.
 */
package com.torrolio.vpn.vpn

object OvpnConfigPrep {
    fun prepare(raw: String, username: String, password: String): String {
        var cfg = raw.replace("\r\n", "\n").trim()
        if (cfg.isBlank()) return cfg

        cfg = cfg.replace(Regex("(?im)^\\s*user\\s+\\S+\\s*$"), "")
            .replace(Regex("(?im)^\\s*group\\s+\\S+\\s*$"), "")

        // Move the protocol from the remote line into its own proto directive
        val remoteWithProto = Regex("(?im)^\\s*remote\\s+(\\S+)\\s+(\\d+)\\s+(udp|tcp)\\s*$")
            .find(cfg)
        if (remoteWithProto != null) {
            val host = remoteWithProto.groupValues[1]
            val port = remoteWithProto.groupValues[2]
            val proto = remoteWithProto.groupValues[3].lowercase()
            // Only the first matching remote line is found, so for example remote h 1194 udp
            // becomes remote h 1194, with proto udp prepended unless a proto line already exists.
            cfg = cfg.replace(remoteWithProto.value, "remote $host $port")
            if (!Regex("(?im)^\\s*proto\\s+\\S+").containsMatchIn(cfg)) {
                cfg = "proto $proto\n$cfg"
            }
        }

        val cipher = Regex("(?im)^\\s*cipher\\s+(\\S+)")
            .find(cfg)
            ?.groupValues
            ?.getOrNull(1)
            ?.trim()
            .orEmpty()
        if (cipher.isNotBlank()) {
            cfg = cfg.replace(Regex("(?im)^\\s*data-ciphers\\s+.+$"), "")
                .replace(Regex("(?im)^\\s*data-ciphers-fallback\\s+.+$"), "")
            // A declared cipher X yields data-ciphers X:AES-256-GCM:AES-128-GCM:CHACHA20-POLY1305,
            // so X is offered first and also kept as the fallback.
            cfg += "\ndata-ciphers $cipher:AES-256-GCM:AES-128-GCM:CHACHA20-POLY1305"
            cfg += "\ndata-ciphers-fallback $cipher"
        }

        val user = username.trim()
        // A blank username leaves any existing auth-user-pass lines untouched.
        if (user.isBlank()) return cfg.trim()

        // Inline credentials replace any existing auth-user-pass directive or block
        cfg = cfg.replace(Regex("(?im)^\\s*auth-user-pass(?:[ \\t]+\\S+)?\\s*$"), "")
        cfg = cfg.replace(Regex("(?is)<auth-user-pass>.*?</auth-user-pass>"), "")
        val inlineCreds = "<auth-user-pass>\n$user\n$password\n</auth-user-pass>\n"
        cfg = cfg.trimEnd() + "\n" + inlineCreds
        return cfg
    }
}
