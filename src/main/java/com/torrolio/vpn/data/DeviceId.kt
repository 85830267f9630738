package com.torrolio.vpn.data

import android.content.Context
import android.provider.Settings
import java.util.UUID

/**
 * Stable identifier for this device, persisted in shared preferences.
 * Based on ANDROID_ID when it is usable, otherwise generated from the
 * current time and a random UUID.
 */
object DeviceId {
    private const val PREFS = "torrolio_device"
    private const val KEY = "device_id"

    fun get(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A stored ID always wins, so the value stays fixed even if ANDROID_ID later changes.
        prefs.getString(KEY, null)?.let { return it }

        val androidId = Settings.Secure.getString(
            context.contentResolver, Settings.Secure.ANDROID_ID
        )
        val generated = when {
            // A blank value or the well-known shared ANDROID_ID is useless as an ID.
            androidId.isNullOrBlank() || androidId == "9774d56d682e549c" ->
                "and-" + System.currentTimeMillis().toString(36) +
                    "-" + UUID.randomUUID().toString().take(8)
            else -> "and-$androidId"
        }
        prefs.edit().putString(KEY, generated).apply()
        return generated
    }
}
