/*
 * Outcome of one sync: skip flag, profiles and notification, plus optional revision, message and
 * panel status.
 */
package com.torrolio.vpn.data

data class SyncResult(
    val skipped: Boolean,
    val profiles: List<ServerProfile>,
    val notification: PanelNotification,
    val revision: String = "",
    val message: String = "",
    val panelOk: Boolean = false,
)
