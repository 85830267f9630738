/*
 * Connection states that readState derives from the platform's legacy VPN info.
 */
package com.torrolio.vpn.vpn

enum class LegacyState { DISCONNECTED, CONNECTING, CONNECTED }
