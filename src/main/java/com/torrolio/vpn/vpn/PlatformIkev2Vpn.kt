/*
 * Provisions and starts a platform IKEv2 VPN profile through the system VpnManager, and reports
 * every outcome as a ConnectResult instead of throwing. connect checks the profile and provisions
 * a username/password profile. When provisioning returns an Intent, that Intent goes back to the
 * caller so it can show the system consent screen, and the caller then calls startAfterConsent.
 * isConnected reads the profile state on API 33+ and otherwise checks the active network.
 */
package com.torrolio.vpn.vpn

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Ikev2VpnProfile
import android.net.NetworkCapabilities
import android.net.VpnManager
import android.net.VpnProfileState
import android.os.Build

import com.torrolio.vpn.data.ServerProfile

/**
 * Android 11+ (API 30) native IKEv2 — اپ مجوز VPN و provision را خودش می‌زند.
 */
object PlatformIkev2Vpn {

  /**
   * ok is false both when the call fails and when consent is still pending; a non-null
   * consentIntent marks the pending case.
   */
  data class ConnectResult(
    val ok: Boolean,
    val message: String,
    val consentIntent: Intent? = null,
  )

  /**
   * Both API 30 and the IPsec tunnels feature are required before the VpnManager calls below can
   * work.
   */
  fun isSupported(context: Context): Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
      context.packageManager.hasSystemFeature(PackageManager.FEATURE_IPSEC_TUNNELS)

  fun connect(context: Context, profile: ServerProfile): ConnectResult {
    /**
     * These blank checks run before any system call; unlike the server and username, the password
     * is never trimmed.
     */
    if (profile.server.isBlank()) {
      return ConnectResult(false, "آدرس سرور خالی است.")
    }
    if (profile.username.isBlank()) {
      return ConnectResult(false, "نام کاربری را وارد کنید.")
    }
    if (profile.password.isBlank()) {
      return ConnectResult(false, "رمز عبور را وارد کنید.")
    }
    return runCatching {
      val vpnManager = context.getSystemService(VpnManager::class.java)
        ?: return ConnectResult(false, "VpnManager در دسترس نیست.")

      // The trimmed username is used both as the local IKE identity and as the EAP username.
      val identity = profile.username.trim()
      val builder =
        Ikev2VpnProfile.Builder(profile.server.trim(), identity)
          .setAuthUsernamePassword(profile.username.trim(), profile.password, null)
          .setBypassable(false)
          .setMetered(false)
          .setMaxMtu(1400)

      // A non-null Intent means this app lacks VPN permission; in that case no session is started
      // until consent is given.
      val consent = vpnManager.provisionVpnProfile(builder.build())
      if (consent != null) {
        return ConnectResult(false, "برای اتصال، مجوز VPN را تأیید کنید.", consent)
      }
      startSession(vpnManager)
      ConnectResult(true, "در حال اتصال IKEv2…")
    }.getOrElse { err ->
      // در صورت خطا، تلاش دوباره با PSK؛ اگر آن هم نشد خطای اول گزارش می‌شود
      runCatching {
        connectWithPsk(context, profile)
      }.getOrElse { ConnectResult(false, friendly(err)) }
    }
  }

  fun connectWithPsk(context: Context, profile: ServerProfile): ConnectResult {
    if (profile.psk.isBlank()) {
      return ConnectResult(false, "Pre-Shared Key خالی است.")
    }
    val vpnManager = context.getSystemService(VpnManager::class.java)
      ?: return ConnectResult(false, "VpnManager در دسترس نیست.")
    // A blank username falls back to "torrolio" as the local identity, and the key is sent as its
    // UTF-8 bytes.
    val builder =
      Ikev2VpnProfile.Builder(
        profile.server.trim(),
        profile.username.ifBlank { "torrolio" },
      )
        .setAuthPsk(profile.psk.toByteArray(Charsets.UTF_8))
        .setBypassable(false)
        .setMetered(false)
        .setMaxMtu(1400)
    val consent = vpnManager.provisionVpnProfile(builder.build())
    if (consent != null) {
      return ConnectResult(false, "برای اتصال، مجوز VPN را تأیید کنید.", consent)
    }
    startSession(vpnManager)
    return ConnectResult(true, "در حال اتصال IKEv2 (PSK)…")
  }

  /** بعد از OK دادن کاربر روی پنجره سیستم */
  fun startAfterConsent(context: Context): ConnectResult = runCatching {
    // Only starts the profile provisioned earlier by connect or connectWithPsk; nothing is
    // provisioned again.
    val vpnManager = context.getSystemService(VpnManager::class.java)
      ?: return ConnectResult(false, "VpnManager در دسترس نیست.")
    startSession(vpnManager)
    ConnectResult(true, "در حال اتصال IKEv2…")
  }.getOrElse {
    ConnectResult(false, friendly(it))
  }

  fun disconnect(context: Context): ConnectResult = runCatching {
    val vpnManager = context.getSystemService(VpnManager::class.java)
      ?: return ConnectResult(false, "VpnManager در دسترس نیست.")
    vpnManager.stopProvisionedVpnProfile()
    ConnectResult(true, "اتصال قطع شد.")
  }.getOrElse { ConnectResult(false, friendly(it)) }

  fun isConnected(context: Context): Boolean {
    // getProvisionedVpnProfileState exists only from API 33, so older releases rely on the network
    // check alone.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      return hasVpnNetwork(context)
    }
    return runCatching {
      val vpnManager = context.getSystemService(VpnManager::class.java) ?: return false
      val state = vpnManager.getProvisionedVpnProfileState() ?: return false
      // getState is read by reflection. A missing method throws and falls back to the network
      // check. Only STATE_CONNECTED counts.
      val code = state.javaClass.getMethod("getState").invoke(state) as? Int
      code == VpnProfileState.STATE_CONNECTED
    }.getOrElse {
      hasVpnNetwork(context)
    }
  }

  /**
   * Returns true for any active VPN network, including another app's tunnel, so this is only a
   * rough sign of this profile.
   */
  private fun hasVpnNetwork(context: Context): Boolean {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val active = cm.activeNetwork ?: return false
    val caps = cm.getNetworkCapabilities(active) ?: return false
    return caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
  }

  private fun startSession(vpnManager: VpnManager) {
    // API 33 added startProvisionedVpnProfileSession; older releases use the deprecated start
    // call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      vpnManager.startProvisionedVpnProfileSession()
    } else {
      @Suppress("DEPRECATION")
      vpnManager.startProvisionedVpnProfile()
    }
  }

  private fun friendly(err: Throwable): String {
    // The cause's message is preferred when one exists, and matching ignores case. For example, a
    // message containing "securityexception" maps to the permission text, and any other non-blank
    // message is shown as is.
    val msg = (err.cause ?: err).message.orEmpty()
    return when {
      msg.contains("UnsupportedOperation", true) ->
        "این دستگاه از IKEv2 پشتیبانی نمی‌کند."
      msg.contains("SecurityException", true) ->
        "مجوز VPN داده نشده است."
      msg.isNotBlank() -> msg
      else -> "اتصال IKEv2 ناموفق بود."
    }
  }
}
