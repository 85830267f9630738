/*
 * Starts, stops and polls an L2TP/IPsec PSK VPN by using reflection to reach the platform's
 * internal VpnProfile class and its startLegacyVpn, stopLegacyVpn and getLegacyVpnInfo calls.
 * connect validates the profile, builds a VpnProfile, fills its fields by name, then tries three
 * routes to start it. Every exception is folded into a ConnectResult instead of being thrown. When
 * starting fails, the connection details are copied to the clipboard and a localized hint is
 * returned with openSettings set, so the caller can send the user to openVpnSettings. The object
 * keeps no state, so every call looks up the system services again.
 */
package com.torrolio.vpn.vpn

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Build
import android.provider.Settings
import com.torrolio.vpn.data.ServerProfile
import java.lang.reflect.Field

object LegacyL2tpVpn {

    /**
     * Written into the VpnProfile's type field; this is the only kind of profile ever built.
     */
    private const val TYPE_L2TP_IPSEC_PSK = 5

    /**
     * ok means a start or stop call returned without throwing, not that the tunnel is up;
     * openSettings is set only on the failure path of connect.
     */
    data class ConnectResult(
        val ok: Boolean,
        val message: String,
        val openSettings: Boolean = false,
    )

    fun connect(context: Context, profile: ServerProfile): ConnectResult {
        /**
         * Checks stop at the first blank field in this order; password is not checked and is
         * passed through as it is.
         */
        if (profile.server.isBlank()) return ConnectResult(false, "آدرس سرور خالی است.")
        if (profile.username.isBlank()) return ConnectResult(false, "نام کاربری را وارد کنید.")
        if (profile.psk.isBlank()) return ConnectResult(false, "Pre-Shared Key را وارد کنید.")

        val legacy = tryLegacyConnect(context, profile)
        if (legacy.ok) return legacy

        /**
         * Runs only after the reflective start failed; legacy.message holds the innermost
         * exception message, which buildSettingsHint uses to choose its wording.
         */
        copyVpnHint(context, profile)
        return ConnectResult(
            ok = false,
            message = buildSettingsHint(profile, legacy.message),
            openSettings = true,
        )
    }

    fun openVpnSettings(context: Context) {
        val intents = listOf(
            Intent("android.net.vpn.SETTINGS"),
            Intent(Settings.ACTION_VPN_SETTINGS),
            Intent(Settings.ACTION_WIRELESS_SETTINGS),
        )
        // Starts only the first intent that resolves and does nothing if none resolves; NEW_TASK
        // is required because context need not be an Activity.
        for (intent in intents) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (intent.resolveActivity(context.packageManager) != null) {
                context.startActivity(intent)
                return
            }
        }
    }

    fun disconnect(context: Context): ConnectResult {
        // Even when the reflective stop throws, the result has ok = true, with a message asking
        // the user to disconnect from settings.
        return runCatching {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            invokeNoArg(cm, "stopLegacyVpn")
            ConnectResult(true, "اتصال قطع شد.")
        }.getOrElse {
            ConnectResult(true, "اگر هنوز متصل هستید، از تنظیمات VPN قطع کنید.")
        }
    }

    fun isConnected(context: Context): Boolean =
        readState(context) == LegacyState.CONNECTED

    fun readState(context: Context): LegacyState {
        return runCatching {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val method = ConnectivityManager::class.java.getMethod("getLegacyVpnInfo")
            method.isAccessible = true
            // A null info object, a missing state field and any exception all read as
            // DISCONNECTED.
            val info = method.invoke(cm) ?: return LegacyState.DISCONNECTED
            val stateField = findField(info.javaClass, "state") ?: return LegacyState.DISCONNECTED
            stateField.isAccessible = true
            // Only the raw values 2 and 3 are mapped; every other value counts as DISCONNECTED.
            when (stateField.getInt(info)) {
                2 -> LegacyState.CONNECTING
                3 -> LegacyState.CONNECTED
                else -> LegacyState.DISCONNECTED
            }
        }.getOrElse { LegacyState.DISCONNECTED }
    }

    private fun tryLegacyConnect(context: Context, profile: ServerProfile): ConnectResult =
        runCatching {
            val profileClass = Class.forName("com.android.internal.net.VpnProfile")
            val vpnProfile = createVpnProfile(profileClass, profile.vpnEntryName)
                ?: throw NoSuchMethodException("VpnProfile constructor not found")

            // Fields are looked up by name and silently skipped when absent, so a missing field
            // keeps its default instead of failing the connect.
            setIntField(vpnProfile, "type", TYPE_L2TP_IPSEC_PSK)
            // A blank display name falls back to vpnEntryName, the same key given to the
            // constructor.
            setStringField(vpnProfile, "name", profile.name.ifBlank { profile.vpnEntryName })
            setStringField(vpnProfile, "server", profile.server)
            setStringField(vpnProfile, "username", profile.username)
            setStringField(vpnProfile, "password", profile.password)
            setStringField(vpnProfile, "ipsecSecret", profile.psk)
            setBooleanField(vpnProfile, "saveLogin", true)

            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            startLegacyVpn(context, cm, profileClass, vpnProfile)
            ConnectResult(true, "در حال اتصال…")
        }.getOrElse { err ->
            ConnectResult(false, rootMessage(err))
        }

    /**
     * Returns the first non-null object from four constructor guesses. Each guess runs under
     * runCatching, so a missing signature moves on to the next; null means all four failed.
     */
    private fun createVpnProfile(clazz: Class<*>, key: String): Any? {
        val trials: List<() -> Any?> = listOf(
            {
                clazz.getDeclaredConstructor(String::class.java).let { ctor ->
                    ctor.isAccessible = true
                    ctor.newInstance(key)
                }
            },
            {
                clazz.getDeclaredConstructor(String::class.java, Boolean::class.javaPrimitiveType)
                    .let { ctor ->
                        ctor.isAccessible = true
                        ctor.newInstance(key, false)
                    }
            },
            {
                clazz.getDeclaredConstructor(
                    String::class.java,
                    Boolean::class.javaPrimitiveType,
                    Boolean::class.javaPrimitiveType,
                ).let { ctor ->
                    ctor.isAccessible = true
                    ctor.newInstance(key, false, false)
                }
            },
            {
                // Last resort: any declared constructor whose first parameter is String, with
                // arguments filled by type. For (String, int, boolean) the arguments are (key, 0,
                // false); any other type gets null, which makes newInstance throw for primitives
                // and ends this trial.
                val ctor = clazz.declaredConstructors.firstOrNull { candidate ->
                    candidate.parameterTypes.isNotEmpty() &&
                        candidate.parameterTypes[0] == String::class.java
                } ?: return@listOf null
                ctor.isAccessible = true
                val args = Array<Any?>(ctor.parameterCount) { index ->
                    val type = ctor.parameterTypes[index]
                    when {
                        type == String::class.java -> key
                        type == Boolean::class.javaPrimitiveType || type == Boolean::class.javaObjectType -> false
                        type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> 0
                        else -> null
                    }
                }
                ctor.newInstance(*args)
            },
        )

        for (trial in trials) {
            val created = runCatching { trial() }.getOrNull()
            if (created != null) return created
        }
        return null
    }

    private fun startLegacyVpn(
        context: Context,
        cm: ConnectivityManager,
        vpnProfileClass: Class<*>,
        vpnProfile: Any,
    ) {
        // Tries ConnectivityManager.startLegacyVpn, then VpnManager.startLegacyVpn, then the
        // method on the getService object. runCatching is inline, so a return inside a block exits
        // startLegacyVpn on success, while a throw only moves on to the next route.
        runCatching {
            val startLegacy = ConnectivityManager::class.java.getMethod(
                "startLegacyVpn",
                vpnProfileClass,
            )
            startLegacy.isAccessible = true
            startLegacy.invoke(cm, vpnProfile)
            return
        }

        runCatching {
            val vpnManagerClass = Class.forName("android.net.VpnManager")
            val getSystemService = Context::class.java.getMethod("getSystemService", Class::class.java)
            val vpnManager = getSystemService.invoke(context, vpnManagerClass)
                ?: error("VpnManager null")
            val startLegacy = vpnManagerClass.getMethod("startLegacyVpn", vpnProfileClass)
            startLegacy.isAccessible = true
            startLegacy.invoke(vpnManager, vpnProfile)
            return
        }

        // This route is not wrapped, so its exceptions reach tryLegacyConnect and become the
        // failure message; this includes NoSuchElementException from first when no one-argument
        // startLegacyVpn exists.
        val getService = ConnectivityManager::class.java.getDeclaredMethod("getService")
        getService.isAccessible = true
        val iConn = getService.invoke(cm)
        val method = iConn.javaClass.methods.first { method ->
            method.name == "startLegacyVpn" && method.parameterTypes.size == 1
        }
        method.isAccessible = true
        method.invoke(iConn, vpnProfile)
    }

    /**
     * getMethod finds only public methods, including inherited ones; a missing method throws
     * NoSuchMethodException, which the caller catches.
     */
    private fun invokeNoArg(target: Any, name: String) {
        val method = target.javaClass.getMethod(name)
        method.isAccessible = true
        method.invoke(target)
    }

    private fun setStringField(obj: Any, name: String, value: String) {
        findField(obj.javaClass, name)?.apply {
            isAccessible = true
            set(obj, value)
        }
    }

    private fun setIntField(obj: Any, name: String, value: Int) {
        findField(obj.javaClass, name)?.apply {
            isAccessible = true
            setInt(obj, value)
        }
    }

    private fun setBooleanField(obj: Any, name: String, value: Boolean) {
        findField(obj.javaClass, name)?.apply {
            isAccessible = true
            setBoolean(obj, value)
        }
    }

    /**
     * Climbs from clazz through each superclass, so a field of any visibility declared on a parent
     * is found; returns null after the top of the hierarchy.
     */
    private fun findField(clazz: Class<*>, name: String): Field? {
        var current: Class<*>? = clazz
        while (current != null) {
            try {
                return current.getDeclaredField(name)
            } catch (_: NoSuchFieldException) {
                current = current.superclass
            }
        }
        return null
    }

    /**
     * Copies only name, type, server and username; password and PSK never go to the clipboard.
     */
    private fun copyVpnHint(context: Context, profile: ServerProfile) {
        val text = buildString {
            appendLine("نام: ${profile.name}")
            appendLine("نوع: L2TP/IPsec PSK")
            appendLine("سرور: ${profile.server}")
            append("کاربر: ${profile.username}")
        }
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("Torrolio VPN", text))
    }

    private fun buildSettingsHint(profile: ServerProfile, cause: String): String {
        // On Android 12 (S) and later the version message wins whatever the cause. Otherwise the
        // cause is matched against keywords, and it is shown as is only when it contains neither
        // "java." nor "android.".
        val base = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
                "اندروید ${Build.VERSION.RELEASE} اتصال خودکار L2TP را مسدود کرده است."
            cause.contains("VpnProfile", ignoreCase = true) ||
                cause.contains("NoSuchMethod", ignoreCase = true) ->
                "API داخلی VPN روی این گوشی در دسترس نیست."
            cause.contains("UnsupportedOperation", ignoreCase = true) ||
                cause.contains("deprecated", ignoreCase = true) ->
                "L2TP در این نسخه اندروید منسوخ شده است."
            cause.isNotBlank() && !cause.contains("java.") && !cause.contains("android.") -> cause
            else -> "اتصال خودکار روی این دستگاه ممکن نیست."
        }
        return buildString {
            appendLine(base)
            appendLine("اطلاعات VPN کپی شد — تنظیمات باز می‌شود:")
            appendLine("• نوع: L2TP/IPSec PSK")
            appendLine("• سرور: ${profile.server}")
            append("• کاربر: ${profile.username}")
        }
    }

    private fun rootMessage(err: Throwable): String {
        var cur: Throwable = err
        // Reflective calls wrap the real error in InvocationTargetException, so the loop walks to
        // the innermost cause; the self-reference check prevents an endless loop. If that cause
        // has no message, the outer message is used, then empty text.
        while (cur.cause != null && cur.cause !== cur) {
            cur = cur.cause!!
        }
        return cur.message ?: err.message.orEmpty()
    }
}
