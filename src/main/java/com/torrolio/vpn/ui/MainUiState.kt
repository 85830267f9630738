/*
 * Immutable snapshot of the main screen: server profiles and the chosen one, login fields and
 * options, VPN and panel status, a message, a busy flag and an optional notification.
 */
package com.torrolio.vpn.ui

import com.torrolio.vpn.data.PanelNotification
import com.torrolio.vpn.data.ServerProfile
import com.torrolio.vpn.data.VpnUiStatus

data class MainUiState(
    val profiles: List<ServerProfile> = emptyList(),
    val selectedIndex: Int = 0,
    val username: String = "",
    val password: String = "",
    val psk: String = "",
    val rememberPassword: Boolean = true,
    val hotspotOverVpn: Boolean = false,
    val vpnStatus: VpnUiStatus = VpnUiStatus.DISCONNECTED,
    val panelConnected: Boolean = false,
    val message: String = "",
    val isBusy: Boolean = false,
    val notification: PanelNotification? = null,
    /** نمایش لیست سرورها */
    val showServerList: Boolean = false,
    /** پینگ زندهٔ تانل بر حسب میلی‌ثانیه */
    val liveTunnelPingMs: Int? = null
)
