/*
 * Notification state; by default disabled, empty, hidden and marked as already seen.
 */
package com.torrolio.vpn.data

data class PanelNotification(
    val enabled: Boolean = false,
    val text: String = "",
    val hash: String = "",
    val show: Boolean = false,
    val alreadySeen: Boolean = true
)
