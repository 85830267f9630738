/*
 * Holds one lazily created GoBackend and one Tunnel object in volatile fields and reuses them
 * across connect, disconnect and isConnected, so each call drives the same tunnel. connect runs on
 * the IO dispatcher. It checks the profile's WireGuard settings and VPN permission, takes the
 * tunnel down, parses the profile's config text and brings the tunnel up. It then polls up to ten
 * times for a recent peer handshake plus an HTTP 204 fetched over the VPN network. On success it
 * records the profile's panel id for activePanelId; on failure or an exception it takes the tunnel
 * down again and clears that id.
 */
package com.torrolio.vpn.vpn

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import com.torrolio.vpn.data.PingHelper
import com.torrolio.vpn.data.ServerProfile
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Brings the WireGuard tunnel up and down through GoBackend and checks whether it carries traffic.
 */
object WgConnector {
    /** Name of the single shared tunnel. */
    private const val TUNNEL_NAME = "torrolio"

    /**
     * Created on the first connect or disconnect and reused afterwards; volatile so that a value
     * written on an IO thread is visible to isConnected on other threads.
     */
    @Volatile private var backend: GoBackend? = null
    @Volatile private var tunnel: Tunnel? = null
    /**
     * Set only after the UP call returns in connect, and cleared on verification failure, on an
     * exception, or by disconnect.
     */
    @Volatile private var activeProfileId: Int? = null

    /**
     * prepareIntent is set only when VPN permission is still missing, and tunnelPingMs only after
     * the verification loop has run.
     */
    data class Result(
        val ok: Boolean,
        val message: String,
        val prepareIntent: Intent? = null,
        val tunnelPingMs: Int? = null,
    )

    /**
     * Returns null once VPN permission has been granted for this app, otherwise the consent Intent
     * to launch.
     */
    fun prepareIntent(context: Context): Intent? = VpnService.prepare(context)

    suspend fun connect(context: Context, profile: ServerProfile): Result =
        withContext(Dispatchers.IO) {
            val wg = profile.wireguard
            /**
             * Profiles whose WireGuard section is not ready are rejected before any permission
             * check or backend work.
             */
            if (!wg.isReady) {
                return@withContext Result(
                    false,
                    "برای «${profile.name}» WireGuard در پنل تنظیم نشده.\n" +
                        "در پنل → بخش «اندروید WireGuard» را کامل کنید.",
                )
            }
            /**
             * A non-null Intent means consent is still needed; it is returned so the caller can
             * start it and then call connect again.
             */
            val prepared = VpnService.prepare(context)
            if (prepared != null) {
                return@withContext Result(
                    false,
                    "برای اتصال، مجوز VPN را تأیید کنید.",
                    prepareIntent = prepared,
                )
            }
            try {
                val appCtx = context.applicationContext
                val b =
                    backend ?: GoBackend(appCtx).also { backend = it }
                val t =
                    tunnel ?: object : Tunnel {
                        override fun getName(): String = TUNNEL_NAME
                        override fun onStateChange(newState: Tunnel.State) {}
                    }.also { tunnel = it }

                // Bring the tunnel fully down before bringing it up with the new config.
                runCatching { b.setState(t, Tunnel.State.DOWN, null) }
                // Short pause between the DOWN and UP calls; a failing DOWN is ignored, for
                // example when the tunnel was never up.
                delay(350)

                // The profile is rendered to config text and parsed into a Config; a parse error
                // is handled by the catch below.
                val conf = Config.parse(ByteArrayInputStream(wg.toConf().toByteArray(StandardCharsets.UTF_8)))
                b.setState(t, Tunnel.State.UP, conf)
                activeProfileId = profile.panelId

                val host = PingHelper.parseHost(wg.endpoint)
                // Port falls back to 51820 when the endpoint gives none.
                val port = PingHelper.parsePort(wg.endpoint, 51820)
                var tunnelPing: Int? = null
                var verified = false
                // Ten rounds spaced one second apart; each round also measures TCP reachability of
                // the endpoint with a 2500 ms timeout, so tunnelPing holds the last round's value,
                // which may be null.
                for (attempt in 0 until 10) {
                    delay(1000)
                    tunnelPing = PingHelper.measureTcp(host, port, 2500)
                    // The handshake and the HTTP check must both pass in the same round; the
                    // handshake is checked first, so no fetch is made while no peer has answered.
                    if (hasActiveHandshake(b, t) && verifyInternetViaVpn(appCtx)) {
                        verified = true
                        break
                    }
                }
                if (verified) {
                    val pingLabel = PingHelper.formatPing(tunnelPing)
                    Result(
                        true,
                        "متصل — ${profile.name} (WireGuard $pingLabel)",
                        tunnelPingMs = tunnelPing,
                    )
                } else {
                    // After ten failed rounds the tunnel is taken down, so an unverified tunnel is
                    // not left running.
                    runCatching { b.setState(t, Tunnel.State.DOWN, null) }
                    activeProfileId = null
                    val pingLabel = PingHelper.formatPing(tunnelPing)
                    Result(
                        false,
                        "اتصال WireGuard ناموفق.\n" +
                            "سرور: ${profile.name}\n" +
                            "Endpoint: ${wg.endpoint} ($pingLabel)\n" +
                            "UDP 51820 یا اینترنت را بررسی کنید.",
                        tunnelPingMs = tunnelPing,
                    )
                }
            } catch (e: Throwable) {
                // The tunnel may already be UP, so it is taken down here too.
                runCatching { tunnel?.let { t -> backend?.setState(t, Tunnel.State.DOWN, null) } }
                activeProfileId = null
                // Cancellation is rethrown after cleanup so that it still propagates; any other
                // error becomes a failed Result.
                if (e is CancellationException) throw e
                Result(false, "اتصال WireGuard ناموفق: ${e.message ?: e.javaClass.simpleName}")
            }
        }

    /**
     * Creates the backend and tunnel if needed, so DOWN can be sent even when connect never ran in
     * this process; errors come back as a failed Result instead of being thrown.
     */
    suspend fun disconnect(context: Context): Result =
        withContext(Dispatchers.IO) {
            try {
                val b = backend ?: GoBackend(context.applicationContext).also { backend = it }
                val t =
                    tunnel ?: object : Tunnel {
                        override fun getName(): String = TUNNEL_NAME
                        override fun onStateChange(newState: Tunnel.State) {}
                    }.also { tunnel = it }
                b.setState(t, Tunnel.State.DOWN, null)
                activeProfileId = null
                Result(true, "اتصال قطع شد.")
            } catch (e: Throwable) {
                Result(false, e.message ?: "قطع اتصال ناموفق")
            }
        }

    /**
     * Connected only when the tunnel is up, a peer handshake is recent and an HTTP check through the VPN
     * succeeds; without a backend or tunnel, falls back to whether the active network is a VPN.
     */
    fun isConnected(context: Context): Boolean {
        return try {
            // Without cached objects, such as after a process restart, only the active network's
            // VPN transport is checked.
            val b = backend ?: return hasVpnTransport(context)
            val t = tunnel ?: return hasVpnTransport(context)
            // The last check makes blocking HTTP requests, so this call can take several seconds.
            b.getState(t) == Tunnel.State.UP &&
                hasActiveHandshake(b, t) &&
                verifyInternetViaVpn(context.applicationContext)
        } catch (_: Throwable) {
            false
        }
    }

    fun activePanelId(): Int? = activeProfileId

    private fun hasActiveHandshake(b: GoBackend, t: Tunnel): Boolean {
        return try {
            val stats = b.getStatistics(t)
            val now = System.currentTimeMillis()
            stats.peers().any { key ->
                val peer = stats.peer(key) ?: return@any false
                val hs = peer.latestHandshakeEpochMillis()
                // A handshake time of 0 means no handshake has completed; otherwise the handshake
                // must be under 180000 ms old, so one from 200 s ago fails.
                hs > 0L && now - hs < 180_000L
            }
        } catch (_: Throwable) {
            false
        }
    }

    private fun verifyInternetViaVpn(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Requests are bound to the VPN network, so they cannot succeed over the underlying
        // network.
        val vpnNetwork = findVpnNetwork(cm) ?: return false
        val urls = listOf(
            "http://connectivitycheck.gstatic.com/generate_204",
            "http://www.google.com/generate_204",
        )
        for (raw in urls) {
            val ok = try {
                val url = URL(raw)
                val conn = vpnNetwork.openConnection(url) as HttpURLConnection
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                // Redirects are not followed and only status 204 counts, so a redirect or a page
                // from a captive portal counts as failure.
                conn.instanceFollowRedirects = false
                conn.useCaches = false
                // Opening and closing the stream sends the request; an error status throws here
                // and is turned into false.
                conn.inputStream.use { }
                conn.responseCode == 204
            } catch (_: Throwable) {
                false
            }
            // The second address is tried only when the first one fails.
            if (ok) return true
        }
        return false
    }

    private fun findVpnNetwork(cm: ConnectivityManager): Network? {
        // Returns the first network with VPN transport, which need not be this tunnel's network.
        for (network in cm.allNetworks) {
            val caps = cm.getNetworkCapabilities(network) ?: continue
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return network
        }
        return null
    }

    private fun hasVpnTransport(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Unlike findVpnNetwork, this examines only the default network.
        val active = cm.activeNetwork ?: return false
        val caps: NetworkCapabilities = cm.getNetworkCapabilities(active) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    }
}
