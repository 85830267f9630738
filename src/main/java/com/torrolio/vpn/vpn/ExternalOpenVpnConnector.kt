/*
 * Drives a VPN session through the OpenVPN app's bound AIDL service. connect decodes the profile
 * config and adds the credentials, binds the service and clears any permission steps. It then
 * pushes the config and polls flags that a status callback sets, until the session is connected,
 * rejected or out of time. The singleton keeps one bound service and its connection in volatile
 * fields that bindApi fills and unbind clears, plus an atomic session flag written by the
 * callback, the disconnect hook, connect and disconnect. Both connect and disconnect bind on the
 * IO dispatcher and always unbind afterwards, so each call sets up its own binding.
 */
package com.torrolio.vpn.vpn

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.VpnService
import android.os.IBinder
import android.util.Log
import com.torrolio.vpn.data.ServerProfile
import de.blinkt.openvpn.api.IOpenVPNAPIService
import de.blinkt.openvpn.api.IOpenVPNStatusCallback
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Client for the external OpenVPN for Android app through its AIDL API.
 *
 * Connection state comes from the app's status callback:
 *  - CONNECTED marks the session as up.
 *  - AUTH_FAILED, NOPROCESS and EXITING mark it as down.
 *
 * bindService is wrapped in a 4-second timeout.
 */
object ExternalOpenVpnConnector {

    private const val TAG = "TorrolioExtOvpn"
    private const val PROFILE_NAME = "Torrolio-Panel"
    private val PACKAGES = listOf("de.blinkt.openvpn")

    /**
     * ok marks success and message is text for the user; prepareIntent is set only when a
     * permission screen stopped connect before it started the tunnel.
     */
    data class Result(
        val ok: Boolean,
        val message: String,
        val prepareIntent: Intent? = null
    )

    // Session state as reported by the status callback.
    private val sessionConnected = AtomicBoolean(false)

    /** Returns the first installed OpenVPN for Android package, or null. */
    fun installedPackage(context: Context): String? {
        val pm = context.packageManager
        // Packages are checked in list order; getPackageInfo throws for a package that is not
        // installed, so a successful runCatching means installed.
        PACKAGES.forEach { pkg ->
            if (runCatching { pm.getPackageInfo(pkg, 0) }.isSuccess) return pkg
        }
        return null
    }

    /** True while the status callback reports a connected session. */
    fun isConnected(context: Context): Boolean {
        // The shared flag alone decides the answer.
        return sessionConnected.get()
    }

    suspend fun connect(context: Context, profile: ServerProfile): Result =
        withContext(Dispatchers.IO) {
            // A config that will not decode fails before any binding, so there is nothing to
            // unbind.
            val base = profile.openvpn.decodeConfig()
                ?: return@withContext Result(false, "پیکربندی OpenVPN نامعتبر است.")
            val ovpnConfig = OvpnConfigPrep.prepare(base, profile.username, profile.password)

            // A missing app and a failed or timed-out bind both report NOT_AVAILABLE.
            val pkg = installedPackage(context)
                ?: return@withContext Result(false, "NOT_AVAILABLE")

            val api = bindApi(context, pkg)
                ?: return@withContext Result(false, "NOT_AVAILABLE")
            try {
                // Cleared so a true left from an earlier session cannot satisfy the wait loop
                // below.
                sessionConnected.set(false)

                // The three checks run in order: API access for this package, the external app's
                // VPN permission, then this app's own VpnService consent. The first non-null
                // intent ends the call, and finally still unbinds.
                api.prepare(context.packageName)?.let { intent ->
                    return@withContext Result(false, "در اپ OpenVPN اجازه API را تأیید کنید.", intent)
                }
                api.prepareVPNService()?.let { intent ->
                    return@withContext Result(false, "مجوز VPN را تأیید کنید.", intent)
                }
                VpnService.prepare(context)?.let { intent ->
                    return@withContext Result(false, "مجوز VPN را تأیید کنید.", intent)
                }

                // Written by the callback on a binder thread and read by the loop. Unlike
                // sessionConnected, they are never reset once set.
                var sawConnected = false
                var sawAuthFail = false

                val cb = object : IOpenVPNStatusCallback.Stub() {
                    override fun newStatus(
                        uuid: String?, state: String?, message: String?, level: String?
                    ) {
                        Log.d(TAG, "state=$state level=$level msg=$message")
                        when {
                            // The CONNECTED level or an AUTH_FAILED inside level also counts, not
                            // just an exact state match.
                            state.equals("CONNECTED", true) ||
                                level.equals("LEVEL_CONNECTED", true) -> {
                                sawConnected = true
                                sessionConnected.set(true)
                            }
                            // Checked after the connected branch, so a status that matches both
                            // counts as connected.
                            state.equals("AUTH_FAILED", true) ||
                                level?.contains("AUTH_FAILED", true) == true -> {
                                sawAuthFail = true
                                sessionConnected.set(false)
                            }
                            // These clear the flag without setting sawAuthFail, so the loop keeps
                            // waiting instead of returning early.
                            state.equals("NOPROCESS", true) ||
                                state.equals("EXITING", true) -> {
                                sessionConnected.set(false)
                            }
                        }
                    }
                }
                // Registered before startVPN so that statuses from the start itself reach the
                // callback.
                api.registerStatusCallback(cb)

                // Remove any previously pushed copy of the profile.
                runCatching {
                    // Any failure while listing or removing profiles is swallowed, so the start
                    // still goes ahead.
                    api.profiles.orEmpty()
                        .firstOrNull { it.mName == PROFILE_NAME }
                        ?.mUUID
                        ?.takeIf { it.isNotBlank() }
                        ?.let { api.removeProfile(it) }
                }

                Log.i(TAG, "starting panel ovpn remote=${profile.openvpn.remote}")
                api.startVPN(ovpnConfig)

                // Wait up to ~55s
                repeat(55) {
                    when {
                        sawAuthFail -> {
                            sessionConnected.set(false)
                            return@withContext Result(
                                false,
                                "احراز هویت OpenVPN رد شد — یوزر/پسورد را چک کنید."
                            )
                        }
                        // The session must still be up after an 800 ms recheck. If it dropped in
                        // between, the loop falls through to the 1000 ms delay and keeps polling,
                        // so one iteration can take 1.8 s.
                        sawConnected && sessionConnected.get() -> {
                            delay(800)
                            if (sessionConnected.get()) {
                                return@withContext Result(
                                    true,
                                    "متصل — ${profile.name} (OpenVPN ${profile.openvpn.remote})"
                                )
                            }
                        }
                    }
                    delay(1000)
                }
                // Reached after all 55 iterations pass without a connect or an auth failure.
                sessionConnected.set(false)
                Result(false, "اتصال OpenVPN به ${profile.openvpn.remote} برقرار نشد.")
            } catch (e: Exception) {
                Log.e(TAG, "connect failed", e)
                sessionConnected.set(false)
                // A cancelled caller also stops the tunnel that the external app may be starting.
                if (e is CancellationException) {
                    runCatching { api.disconnect() }
                    throw e
                }
                // Other exceptions become a failed Result, with a fixed fallback text when the
                // message is null.
                Result(false, "OpenVPN: ${e.message ?: "خطا"}")
            } finally {
                // Runs on every exit, including the early returns that carry a permission intent.
                unbind(context)
            }
        }

    suspend fun disconnect(context: Context) {
        withContext(Dispatchers.IO) {
            // Cleared first, so isConnected reads false even when the app is absent or the bind
            // fails.
            sessionConnected.set(false)
            val pkg = installedPackage(context) ?: return@withContext
            try {
                // A null from bindApi, such as after the timeout, makes this a no-op.
                bindApi(context, pkg)?.disconnect()
            } finally {
                unbind(context)
            }
        }
    }

    @Volatile
    private var boundApi: IOpenVPNAPIService? = null
    @Volatile
    private var boundConn: ServiceConnection? = null

    // Binds to the API service with a 4-second timeout.
    private suspend fun bindApi(context: Context, pkg: String): IOpenVPNAPIService? {
        // An existing binding is reused without waiting.
        boundApi?.let { return it }
        // Gives null if no connection arrives within 4000 ms.
        return withTimeoutOrNull(4_000) {
            suspendCancellableCoroutine { cont ->
                val intent = Intent("de.blinkt.openvpn.api.IOpenVPNAPIService").setPackage(pkg)
                val conn = object : ServiceConnection {
                    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                        boundConn = this
                        boundApi = IOpenVPNAPIService.Stub.asInterface(service)
                        // A restarted service connects again; only the first connection resumes.
                        if (cont.isActive) cont.resume(boundApi)
                    }
                    // Drops the binding so the next bindApi binds again, and marks the session
                    // down.
                    override fun onServiceDisconnected(name: ComponentName?) {
                        boundApi = null
                        boundConn = null
                        sessionConnected.set(false)
                    }
                }
                // Bound through the application context so the binding does not depend on the
                // caller's lifetime; a false result resumes with null at once.
                val ok = context.applicationContext.bindService(intent, conn, Context.BIND_AUTO_CREATE)
                if (!ok) cont.resume(null)
            }
        }
    }

    private fun unbind(context: Context) {
        // Unbind errors are ignored, and both fields are cleared either way.
        boundConn?.let { runCatching { context.applicationContext.unbindService(it) } }
        boundConn = null
        boundApi = null
    }
}
