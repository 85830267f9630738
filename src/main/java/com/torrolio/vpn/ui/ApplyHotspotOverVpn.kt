/*
 * Turns hotspot sharing over the VPN on or off and writes the outcome message into the view model
 * state.
 */
package com.torrolio.vpn.ui

import com.torrolio.vpn.vpn.HotspotVpnShare
import kotlinx.coroutines.flow.update

internal suspend fun MainViewModel.applyHotspotOverVpn(enabled: Boolean) {
    if (enabled) {
        val result = HotspotVpnShare.applyIfNeeded(getApplication())
        _state.update { it.copy(message = result.message) }
    } else {
        HotspotVpnShare.clear()
        _state.update { it.copy(message = "اشتراک هات\u200cاسپات از VPN خاموش شد.") }
    }
}
