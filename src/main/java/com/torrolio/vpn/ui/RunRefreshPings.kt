/*
 * Measures a TCP ping for every profile concurrently on the IO dispatcher and stores each result
 * as both pingMs and wgPingMs. It then merges the results into the latest state by profile name
 * and saves the profiles.
 */
package com.torrolio.vpn.ui

import com.torrolio.vpn.data.PingHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.withContext

internal suspend fun MainViewModel.runRefreshPings(force: Boolean) {
    // Without force, a busy state skips the refresh; an empty profile list means there is nothing
    // to measure.
    if (!force && _state.value.isBusy) return
    val current = _state.value.profiles
    if (current.isEmpty()) return

    val measured = withContext(Dispatchers.IO) {
        current.map { profile ->
            async {
                val host = PingHelper.parseHost(profile.openvpn.remoteHost())
                val port = PingHelper.parsePort(profile.openvpn.remote, 443)
                val tunnelPing = PingHelper.measureTcp(host, port)
                profile.copy(pingMs = tunnelPing, wgPingMs = tunnelPing)
            }
        }.awaitAll()
    }

    // Merged by name into the latest state, so profile changes made while measuring are kept.
    val updated = _state.updateAndGet { state ->
        val profiles = state.profiles.map { p ->
            measured.find { it.name == p.name }
                ?.let { p.copy(pingMs = it.pingMs, wgPingMs = it.wgPingMs) } ?: p
        }
        // The selected profile's serverHint replaces the message; an out-of-range selectedIndex
        // keeps the old message.
        state.copy(
            profiles = profiles,
            message = profiles.getOrNull(state.selectedIndex)?.let { serverHint(it) } ?: state.message
        )
    }
    // A failed save is swallowed, and the state keeps the new pings.
    runCatching { repo.saveProfiles(updated.profiles) }
}
