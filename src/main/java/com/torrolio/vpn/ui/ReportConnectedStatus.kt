/*
 * Sends a "connected" report carrying the profile that currentProfile returns.
 */
package com.torrolio.vpn.ui

internal suspend fun MainViewModel.reportConnectedStatus() {
    report("connected", currentProfile())
}
