/*
 * Protocols a profile may use; ServerProfile.activeProtocol returns only OPENVPN.
 */
package com.torrolio.vpn.data

enum class VpnProtocol {
    OPENVPN,
    IKEV2,
    WIREGUARD,
}
