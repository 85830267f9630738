/*
 * Three connection states the UI shows: disconnected, connecting, connected.
 */
package com.torrolio.vpn.data

enum class VpnUiStatus {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
}
