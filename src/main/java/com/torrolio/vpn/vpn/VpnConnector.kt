/*
 * Routes VPN requests to an embedded OpenVPN connector, falling back to an external OpenVPN app
 * when the embedded attempt neither succeeds nor asks for consent. Either connector's result is
 * folded into a single ConnectResult. After the user grants consent, the caller runs
 * startAfterConsent to retry the same path. Disconnect stops both connectors, and the tunnel
 * counts as connected if either one reports it.
 */
package com.torrolio.vpn.vpn

import android.content.Context
import android.content.Intent
import com.torrolio.vpn.data.ServerProfile

/**
 * OpenVPN-only. Connects through the embedded OpenVPN connector first.
 *
 * If that attempt fails and the external OpenVPN app is installed, it tries
 * the external app as a fallback.
 */
object VpnConnector {

    /**
     * consentIntent and pendingKind are set together, only when a connector needs VPN permission
     * first.
     */
    data class ConnectResult(
        val ok: Boolean,
        val message: String,
        val consentIntent: Intent? = null,
        val pendingKind: PendingKind? = null
    )

    enum class PendingKind { OPENVPN }

    /**
     * A profile whose OpenVPN config is not ready fails at once without touching either connector.
     */
    suspend fun connect(context: Context, profile: ServerProfile): ConnectResult {
        return if (profile.openvpn.isReady) {
            connectOpenVpn(context, profile)
        } else {
            ConnectResult(false, "پروفایل OpenVPN از پنل نیامده.")
        }
    }

    suspend fun startAfterConsent(
        context: Context,
        profile: ServerProfile?,
        kind: PendingKind
    ): ConnectResult {
        // A null profile fails; otherwise the whole embedded-then-external attempt runs again.
        val p = profile ?: return ConnectResult(false, "سروری انتخاب نشده.")
        return connectOpenVpn(context, p)
    }

    suspend fun disconnect(context: Context): ConnectResult {
        ExternalOpenVpnConnector.disconnect(context)
        // Only the embedded connector's result is reported; the external disconnect outcome is
        // discarded.
        val result = OpenVpnConnector.disconnect(context)
        return ConnectResult(result.ok, result.message)
    }

    fun isConnected(context: Context): Boolean {
        return OpenVpnConnector.isConnected(context) || ExternalOpenVpnConnector.isConnected(context)
    }

    private suspend fun connectOpenVpn(context: Context, profile: ServerProfile): ConnectResult {
        val embedded = OpenVpnConnector.connect(context, profile)
        // A consent request counts as handled, so the external app is not tried while permission
        // is pending.
        if (embedded.ok || embedded.prepareIntent != null) {
            return ConnectResult(
                ok = embedded.ok,
                message = embedded.message,
                consentIntent = embedded.prepareIntent,
                pendingKind = if (embedded.prepareIntent != null) PendingKind.OPENVPN else null
            )
        }

        val installed = ExternalOpenVpnConnector.installedPackage(context)
        if (installed != null) {
            val external = ExternalOpenVpnConnector.connect(context, profile)
            if (external.ok || external.prepareIntent != null) {
                return ConnectResult(
                    ok = external.ok,
                    message = external.message,
                    consentIntent = external.prepareIntent,
                    pendingKind = if (external.prepareIntent != null) PendingKind.OPENVPN else null
                )
            }
        }

        // When both attempts fail, the embedded connector's message is returned rather than the
        // external one.
        return ConnectResult(
            ok = embedded.ok,
            message = embedded.message,
            consentIntent = embedded.prepareIntent,
            pendingKind = if (embedded.prepareIntent != null) PendingKind.OPENVPN else null
        )
    }
}
