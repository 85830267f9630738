/*
 * Checks the pure config helpers, with each rule stated by example. It covers how OvpnConfigPrep
 * rewrites a raw config for the engine, how OpenVpnConfig reads its remote and protocol, how
 * PingHelper parses host and port, and which lines WireGuardConfig.toConf leaves out.
 */
package com.torrolio.vpn

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.torrolio.vpn.data.OpenVpnConfig
import com.torrolio.vpn.data.PingHelper
import com.torrolio.vpn.data.WireGuardConfig
import com.torrolio.vpn.vpn.OvpnConfigPrep
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The config rules that connecting rests on. */
@RunWith(AndroidJUnit4::class)
class ConfigRulesTest {
    @Test fun ovpnConfigPrepRewritesTheConfigForTheEngine() {
        // Mixed CRLF and LF input. The expected output drops user and group, moves the remote's
        // protocol to a leading proto line, widens the ciphers with a fallback, and replaces both
        // file and inline credentials with one new inline block.
        val raw = "client\r\nuser nobody\ngroup nogroup\nremote vpn.example.com 1194 udp\ncipher AES-256-CBC\n" +
            "data-ciphers AES-128-GCM\nauth-user-pass creds.txt\n<auth-user-pass>\nold\nold\n</auth-user-pass>\n"
        // Spaces around the username are trimmed, but the password is kept as given, as the
        // expected block shows.
        val out = OvpnConfigPrep.prepare(raw, " demo ", " p ")
        assertFalse(out.contains("nobody") || out.contains("nogroup") || out.contains("old") || out.contains("creds.txt"))
        assertTrue(out.startsWith("proto udp\n") && out.contains("\nremote vpn.example.com 1194\n"))
        assertTrue(out.contains("\ndata-ciphers AES-256-CBC:AES-256-GCM:AES-128-GCM:CHACHA20-POLY1305\ndata-ciphers-fallback AES-256-CBC"))
        assertFalse(out.contains("data-ciphers AES-128-GCM"))
        assertTrue(out.endsWith("\n<auth-user-pass>\ndemo\n p \n</auth-user-pass>\n"))

        // An existing proto line wins over the remote's protocol, and the remote still loses its
        // third field.
        val ownProto = OvpnConfigPrep.prepare("proto tcp\nremote h 443 udp", "u", "p")
        assertTrue(ownProto.startsWith("proto tcp\nremote h 443\n"))
        // A username that trims to empty leaves auth-user-pass in place, with the trailing newline
        // dropped.
        assertEquals("remote h 1\nauth-user-pass", OvpnConfigPrep.prepare("remote h 1\nauth-user-pass\n", " ", "x"))
        // The removed auth-user-pass line leaves an empty line, and an inline block later in the
        // file stays after the remote.
        assertTrue(OvpnConfigPrep.prepare("remote h 1\nauth-user-pass\n<ca>\nX\n</ca>", "u", "p").startsWith("remote h 1\n\n<ca>\nX\n</ca>\n"))
    }

    @Test fun openVpnConfigReadsTheRemote() {
        // With no port and no proto, the remote defaults to port 443 over tcp; decodeConfig
        // returns the text without its trailing newline.
        val plain = OpenVpnConfig.fromRawText("client\nremote vpn.example.com\n")!!
        assertEquals("vpn.example.com:443" to "tcp", plain.remote to plain.protocol)
        assertEquals("client\nremote vpn.example.com", plain.decodeConfig())
        // Keywords match in any letter case, and only the first remote counts.
        val udp = OpenVpnConfig.fromRawText("PROTO UDP\nREMOTE h 1194\nremote other 1\n")!!
        assertEquals("h:1194" to "udp", udp.remote to udp.protocol)
        assertEquals("h", udp.remoteHost())
        // Text without a remote line, or blank text, gives null.
        assertNull(OpenVpnConfig.fromRawText("client\n"))
        assertNull(OpenVpnConfig.fromRawText("  "))
        // A remote with nothing before its colon comes back whole, trimmed.
        assertEquals(":1194", OpenVpnConfig(remote = " :1194 ").remoteHost())
        // Text that isn't Base64 decodes to null instead of throwing.
        assertNull(OpenVpnConfig(configBase64 = "@@not base64@@").decodeConfig())
    }

    @Test fun pingHelperParsesEndpoints() {
        // parseHost trims and drops the port, and blank input gives an empty string.
        assertEquals("h", PingHelper.parseHost(" h:1194 "))
        assertEquals("", PingHelper.parseHost("  "))
        assertEquals(1194, PingHelper.parsePort("h:1194", 443))
        // A missing, non-numeric or zero port, or one above 65535, gives the fallback.
        assertEquals(listOf(443, 443, 443, 443), listOf("h", "h:x", "h:0", "h:65536").map { PingHelper.parsePort(it, 443) })
        assertEquals("—", PingHelper.formatPing(null))
    }

    @Test fun wireGuardConfDropsEmptyDnsAndKeepalive() {
        val full = WireGuardConfig(privateKey = "k", serverPublicKey = "s", endpoint = "e:1", address = "10.0.0.2/32").toConf()
        assertTrue(full.contains("DNS = 1.1.1.1\n") && full.contains("PersistentKeepalive = 25\n"))
        // An empty DNS or a zero keepalive drops that line, and empty allowed IPs fall back to all
        // of IPv4.
        val bare = WireGuardConfig(dns = "", keepalive = 0, allowedIps = "").toConf()
        assertFalse(bare.contains("DNS") || bare.contains("PersistentKeepalive"))
        assertTrue(bare.contains("AllowedIPs = 0.0.0.0/0\n"))
    }
}
