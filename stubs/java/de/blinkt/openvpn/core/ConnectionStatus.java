/* Stand-in for the OpenVPN for Android library: the connection levels that the app reads. */
package de.blinkt.openvpn.core;

/**
 * Only four of the library's levels; the library has more, such as LEVEL_NONETWORK.
 */
public enum ConnectionStatus {
    LEVEL_START,
    LEVEL_CONNECTED,
    LEVEL_NOTCONNECTED,
    LEVEL_AUTH_FAILED,
}
