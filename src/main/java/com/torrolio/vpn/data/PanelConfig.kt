/*
 * Holds panel settings with a default URL and key, auto-sync on, and empty last revision and
 * notification hash until they are stored.
 */
package com.torrolio.vpn.data

data class PanelConfig(
    val panelUrl: String = DEFAULT_PANEL_URL,
    val apiKey: String = DEFAULT_API_KEY,
    val autoSync: Boolean = true,
    val lastRevision: String = "",
    val lastNotifyHash: String = ""
) {
    companion object {
        const val DEFAULT_PANEL_URL = "http://203.0.113.10"
        const val DEFAULT_API_KEY = "YOUR_API_KEY"
    }
}
