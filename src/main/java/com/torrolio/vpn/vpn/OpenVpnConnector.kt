/*
 * Brings up and tears down an OpenVPN tunnel for a server profile using the bundled OpenVPN
 * library. connect checks the profile and clears any earlier session. It then builds a VpnProfile
 * from the decoded config and credentials, launches it, and polls the status until the tunnel is
 * connected, rejected or timed out. A status listener, registered once, keeps the latest level,
 * state text and log text in atomic fields, which connect, isConnected and activeRemoteHint read.
 * Stopping goes through disconnectInternal, which stops the service and resets those fields;
 * outcomes come back as Result values, and only cancellation is rethrown.
 */
package com.torrolio.vpn.vpn

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.VpnService
import android.os.IBinder
import android.util.Log
import com.torrolio.vpn.data.PingHelper
import com.torrolio.vpn.data.ServerProfile
import de.blinkt.openvpn.VpnProfile
import de.blinkt.openvpn.core.ConfigParser
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.IOpenVPNServiceInternal
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.OpenVpnBootstrap
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VPNLaunchHelper
import de.blinkt.openvpn.core.VpnStatus
import java.io.StringReader
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Connects using the .ovpn config from the panel with user/pass.
 */
object OpenVpnConnector {
    private const val TAG = "TorrolioOvpn"
    /**
     * Guards the one-time bootstrap and listener registration in ensureInit.
     */
    private val initialized = AtomicBoolean(false)
    private val lastLevel = AtomicReference(ConnectionStatus.LEVEL_NOTCONNECTED)
    private val lastState = AtomicReference("")
    private val lastLog = AtomicReference("")
    /**
     * Set to true only once a profile is handed to the launcher, and cleared by disconnectInternal
     * and on any exception, so a LEVEL_CONNECTED left over from an earlier session cannot make
     * isConnected true.
     */
    private val sessionActive = AtomicBoolean(false)
    private val connectedProfile = AtomicReference<String?>(null)

    /**
     * Blank state or log text never overwrites the stored value, so the last meaningful text
     * survives for the failure hint in connect; only updates that carry a level are logged.
     */
    private val stateListener = object : VpnStatus.StateListener {
        override fun updateState(
            state: String?,
            logmessage: String?,
            localizedResId: Int,
            level: ConnectionStatus?,
            intent: Intent?,
        ) {
            if (!state.isNullOrBlank()) lastState.set(state)
            if (!logmessage.isNullOrBlank()) lastLog.set(logmessage)
            if (level != null) {
                lastLevel.set(level)
                Log.i(TAG, "ovpn state=$state level=$level msg=$logmessage")
            }
        }

        override fun setConnectedVPN(uuid: String?) {
            connectedProfile.set(uuid)
        }
    }

    /**
     * compareAndSet lets exactly one caller run the bootstrap, so the listener is never added
     * twice even when calls race.
     */
    private fun ensureInit(context: Context) {
        if (initialized.compareAndSet(false, true)) {
            OpenVpnBootstrap.ensureInit(context.applicationContext)
            VpnStatus.addStateListener(stateListener)
        }
    }

    /**
     * Non-null while the user has not yet granted VPN permission; connect returns this intent in
     * Result.prepareIntent for the caller to launch.
     */
    fun prepareIntent(context: Context): Intent? = VpnService.prepare(context)

    fun isConnected(context: Context): Boolean =
        sessionActive.get() && lastLevel.get() == ConnectionStatus.LEVEL_CONNECTED

    /**
     * Gives the most recent non-blank log message seen by the listener.
     */
    fun activeRemoteHint(): String {
        return lastLog.get() ?: ""
    }

    suspend fun connect(context: Context, profile: ServerProfile): Result = withContext(Dispatchers.IO) {
        val ovpn = profile.openvpn
        if (!ovpn.isReady) {
            return@withContext Result(false, "OpenVPN در پنل تنظیم نشده.")
        }
        if (profile.username.isBlank() || profile.password.isBlank()) {
            return@withContext Result(false, "نام کاربری و رمز OpenVPN را وارد کنید.")
        }

        prepareIntent(context)?.let { intent ->
            return@withContext Result(false, "مجوز VPN را تأیید کنید.", intent)
        }

        try {
            ensureInit(context)
            val app = context.applicationContext

            // Any running tunnel is stopped first, and the cached status is reset after a 500 ms
            // pause, so the polling below reacts only to updates from the new session.
            disconnectInternal(app)
            delay(500)
            lastLevel.set(ConnectionStatus.LEVEL_NOTCONNECTED)
            lastState.set("")
            lastLog.set("")
            sessionActive.set(false)

            val configText = ovpn.decodeConfig()
                ?: return@withContext Result(false, "پیکربندی OpenVPN نامعتبر است.")

            // Credentials are merged into the config text before parsing and set on the parsed
            // profile again by applyUserPass.
            val prepared = OvpnConfigPrep.prepare(configText, profile.username, profile.password)
            Log.i(TAG, "starting panel ovpn remote=${ovpn.remote} bytes=${prepared.length}")
            val parser = ConfigParser()
            parser.parseConfig(StringReader(prepared))
            val vp = parser.convertProfile().apply {
                mName = profile.vpnEntryName
                mOverrideDNS = true
                // The remote CN check stays on only when the config names a CN.
                if (mRemoteCN.isNullOrBlank()) mCheckRemoteCN = false
                mAllowLocalLAN = true
            }
            applyUserPass(vp, profile)
            // checkProfile returns a string resource id; any value other than no_error_found
            // aborts before launch, and the message falls back to generic text if the resource
            // cannot be read.
            val errorRes = vp.checkProfile(app)
            if (errorRes != de.blinkt.openvpn.R.string.no_error_found) {
                val msg = runCatching { app.getString(errorRes) }.getOrDefault("")
                return@withContext Result(false, if (msg.isNotBlank()) "خطای پروفایل OpenVPN: $msg" else "خطای پروفایل OpenVPN")
            }

            // The profile is registered and sessionActive is raised before the launch, so status
            // updates from the start onward belong to this session.
            ProfileManager.setTemporaryProfile(app, vp)
            sessionActive.set(true)
            VPNLaunchHelper.startOpenVpn(vp, app, "Torrolio Android", true)

            // Parsed before polling for the TCP probe after connecting; the port defaults to 443
            // when the remote gives none.
            val tcpHost = PingHelper.parseHost(ovpn.remoteHost())
            val tcpPort = PingHelper.parsePort(ovpn.remote, 443)

            // Poll the connection state once per second, up to 55 times
            var connected = false
            // The wait lasts about 55 s at most. A CONNECTED reading must still hold 800 ms later,
            // so a brief flap is not taken as success; for example, CONNECTED at the third check
            // returns after about 3.8 s. AUTH_FAILED ends the wait at once, and any other level
            // keeps it going.
            for (attempt in 0 until 55) {
                delay(1000)
                when (lastLevel.get()) {
                    ConnectionStatus.LEVEL_CONNECTED -> {
                        delay(800)
                        if (lastLevel.get() == ConnectionStatus.LEVEL_CONNECTED) {
                            connected = true
                            break
                        }
                    }
                    ConnectionStatus.LEVEL_AUTH_FAILED -> {
                        disconnectInternal(app)
                        return@withContext Result(false, "احراز هویت OpenVPN رد شد — یوزر/پسورد را چک کنید.")
                    }
                    else -> {}
                }
            }

            if (!connected) {
                // Uses the last state text, or the enum name of the last level when no text
                // arrived.
                val hint = lastState.get().ifBlank { lastLevel.get().name }
                disconnectInternal(app)
                return@withContext Result(false, "اتصال OpenVPN به ${ovpn.remote} برقرار نشد ($hint).")
            }

            // A TCP probe to the server's remote, with a 2500 ms timeout, supplies the ping shown
            // in the success message.
            val tunnelPing = PingHelper.measureTcp(tcpHost, tcpPort, 2500)

            Result(
                true,
                "متصل — ${profile.name} (OpenVPN ${ovpn.remote} · ${PingHelper.formatPing(tunnelPing)})",
                tunnelPingMs = tunnelPing,
            )
        } catch (t: Throwable) {
            Log.e(TAG, "connect error", t)
            // Any throwable clears the session flag, so isConnected reports false. A cancelled
            // caller also stops the tunnel that may already be starting.
            sessionActive.set(false)
            // Rethrowing keeps coroutine cancellation working, and no Result is returned in that
            // case.
            if (t is CancellationException) {
                disconnectInternal(context.applicationContext)
                throw t
            }
            Result(false, "OpenVPN: ${t.message ?: t.javaClass.simpleName}")
        }
    }

    suspend fun disconnect(context: Context): Result = withContext(Dispatchers.IO) {
        // A thrown error becomes a failed Result with the exception message, or a fixed text when
        // there is none.
        runCatching {
            disconnectInternal(context.applicationContext)
            Result(true, "اتصال قطع شد.")
        }.getOrElse { Result(false, it.message ?: "قطع اتصال ناموفق") }
    }

    /**
     * A username that is blank after trimming leaves the profile untouched; the username is stored
     * trimmed, and the password as given.
     */
    private fun applyUserPass(vp: VpnProfile, profile: ServerProfile) {
        val user = profile.username.trim()
        if (user.isBlank()) return
        vp.mUsername = user
        vp.mPassword = profile.password
        // Move the auth type to a variant that also sends user/pass
        vp.mAuthenticationType = when (vp.mAuthenticationType) {
            VpnProfile.TYPE_CERTIFICATES -> VpnProfile.TYPE_USERPASS_CERTIFICATES
            VpnProfile.TYPE_PKCS12 -> VpnProfile.TYPE_USERPASS_PKCS12
            VpnProfile.TYPE_KEYSTORE -> VpnProfile.TYPE_USERPASS_KEYSTORE
            VpnProfile.TYPE_USERPASS, VpnProfile.TYPE_USERPASS_CERTIFICATES,
            VpnProfile.TYPE_USERPASS_PKCS12, VpnProfile.TYPE_USERPASS_KEYSTORE -> vp.mAuthenticationType
            else -> VpnProfile.TYPE_USERPASS
        }
    }

    /**
     * Binds to OpenVPNService and asks it to stop through its internal binder when the connection
     * arrives. Thread.sleep blocks the calling thread, and both callers run on Dispatchers.IO.
     * When the bind fails there is no wait, but the profile is still marked disconnected and the
     * level and state are reset.
     */
    private fun disconnectInternal(context: Context) {
        sessionActive.set(false)
        runCatching {
            val intent = Intent(context, OpenVPNService::class.java).apply {
                action = OpenVPNService.START_SERVICE
            }
            val conn = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                    runCatching {
                        IOpenVPNServiceInternal.Stub.asInterface(service)?.stopVPN(false)
                    }
                    // Both this callback and the caller after the sleep unbind; each call is
                    // wrapped, so whichever runs second cannot throw.
                    runCatching { context.unbindService(this) }
                }

                override fun onServiceDisconnected(name: ComponentName?) {}
            }
            if (context.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
                Thread.sleep(500)
                runCatching { context.unbindService(conn) }
            }
        }
        ProfileManager.setConntectedVpnProfileDisconnected(context)
        lastLevel.set(ConnectionStatus.LEVEL_NOTCONNECTED)
        lastState.set("NOPROCESS")
    }

    /**
     * prepareIntent is set only when VPN permission is missing, and tunnelPingMs is set only on a
     * successful connect.
     */
    data class Result(
        val ok: Boolean,
        val message: String,
        val prepareIntent: Intent? = null,
        val tunnelPingMs: Int? = null,
    )
}
