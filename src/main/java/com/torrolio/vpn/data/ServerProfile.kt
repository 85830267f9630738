/*
 * Immutable record of one VPN server's credentials, panel link, per-protocol configs and pings;
 * activeProtocol and vpnReady rely only on the OpenVPN side.
 */
package com.torrolio.vpn.data

data class ServerProfile(
    val name: String,
    val server: String,
    val username: String = "",
    val password: String = "",
    val psk: String = "",
    val rememberPassword: Boolean = true,
    val panelId: Int? = null,
    val updatedAt: String = "",
    val wireguard: WireGuardConfig = WireGuardConfig(),
    val pingMs: Int? = null,
    val wgPingMs: Int? = null,
    val openvpn: OpenVpnConfig = OpenVpnConfig(),
    val openvpnLocal: Boolean = false,
    val vpnType: String = "openvpn",
    val remoteDevicesOnline: Int? = null,
) {
    /** Entry name: Acme-{panelId} for a positive panel id, otherwise Acme-VPN. */
    val vpnEntryName: String
        get() = if (panelId != null && panelId > 0) "Acme-$panelId" else "Acme-VPN"

    /**
     * Always OPENVPN, whatever vpnType or the WireGuard config holds.
     */
    fun activeProtocol(): VpnProtocol = VpnProtocol.OPENVPN

    val vpnReady: Boolean get() = openvpn.isReady

    /**
     * Shows pingMs, not wgPingMs, after the name.
     */
    fun displayLabel(): String = "$name · ${PingHelper.formatPing(pingMs)}"
}
