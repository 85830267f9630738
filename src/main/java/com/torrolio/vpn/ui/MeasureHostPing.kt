/*
 * Wraps a TCP ping of host and port with a 3_000 argument; the result may be null.
 */
package com.torrolio.vpn.ui

import com.torrolio.vpn.data.PingHelper

internal suspend fun measureHostPing(host: String, port: Int): Int? {
    return PingHelper.measureTcp(host, port, 3_000)
}
