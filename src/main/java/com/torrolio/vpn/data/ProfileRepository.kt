/*
 * Stores the app's panel settings, server list and current selection as JSON strings in a
 * preferences DataStore, and keeps that list in step with a remote panel through PanelApi.
 * Configuration and profiles are read back on every call rather than cached, so each method sees
 * the latest saved state. A sync first compares the stored revision with the panel's, and only
 * downloads the server list when they differ or it is forced. The download then merges the servers
 * with locally kept credentials, saves them, and records the new revision and notification hash in
 * the configuration.
 */
package com.torrolio.vpn.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

/** The app's preferences: panel setting, servers and the selected one. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "torrolio")

class ProfileRepository(private val context: Context) {
    // Built once per repository with this device's id, and shared by every network call below.
    private val api = PanelApi(context, DeviceId.get(context))
    private val keyConfig = stringPreferencesKey("panel_config")
    private val keyProfiles = stringPreferencesKey("profiles")
    private val keySelected = stringPreferencesKey("selected_name")
    // The selected panel id is kept as a string: an empty value means the selected profile has no
    // panel id.
    private val keySelectedId = stringPreferencesKey("selected_panel_id")

    suspend fun loadConfig(): PanelConfig {
        // Takes one snapshot of the stored preferences with first() instead of observing later
        // changes.
        val raw = context.dataStore.data.map { it[keyConfig] }.first()
        if (raw.isNullOrBlank()) return PanelConfig()
        // Malformed stored JSON falls back to a default PanelConfig, and any missing field takes
        // the default given beside it.
        return runCatching {
            JSONObject(raw).let {
                PanelConfig(
                    panelUrl = it.optString("panelUrl", PanelConfig.DEFAULT_PANEL_URL),
                    apiKey = it.optString("apiKey", PanelConfig.DEFAULT_API_KEY),
                    autoSync = it.optBoolean("autoSync", true),
                    lastRevision = it.optString("lastRevision", ""),
                    lastNotifyHash = it.optString("lastNotifyHash", ""),
                )
            }
        }.getOrDefault(PanelConfig())
    }

    suspend fun saveConfig(config: PanelConfig) {
        // The whole configuration is rewritten as one JSON string, so callers change one field by
        // copying a loaded config.
        val json = JSONObject()
            .put("panelUrl", config.panelUrl)
            .put("apiKey", config.apiKey)
            .put("autoSync", config.autoSync)
            .put("lastRevision", config.lastRevision)
            .put("lastNotifyHash", config.lastNotifyHash)
        context.dataStore.edit { it[keyConfig] = json.toString() }
    }

    suspend fun loadProfiles(): List<ServerProfile> {
        val raw = context.dataStore.data.map { it[keyProfiles] }.first()
        if (raw.isNullOrBlank()) return emptyList()
        val arr = JSONArray(raw)
        // Keeps the stored order, and each element is decoded by toProfile.
        return (0 until arr.length()).map { i -> toProfile(arr.getJSONObject(i)) }
    }

    suspend fun saveProfiles(profiles: List<ServerProfile>) {
        val arr = JSONArray()
        profiles.forEach { arr.put(toJson(it)) }
        // Replaces the entire stored list, so any profile left out of the argument is gone after
        // this call.
        context.dataStore.edit { it[keyProfiles] = arr.toString() }
    }

    suspend fun selectedName(): String =
        context.dataStore.data.map { it[keySelected] ?: "" }.first()

    suspend fun saveSelected(profile: ServerProfile) {
        context.dataStore.edit {
            it[keySelected] = profile.name
            // A profile without a panel id stores an empty string, which selectedPanelId later
            // turns into null.
            it[keySelectedId] = profile.panelId?.toString() ?: ""
        }
    }

    suspend fun selectedPanelId(): Int? {
        val raw = context.dataStore.data.map { it[keySelectedId] ?: "" }.first()
        // Only positive numbers count: "7" gives 7, while "", "0" or "-2" give null.
        return raw.toIntOrNull()?.takeIf { it > 0 }
    }

    /** همگام‌سازی — فقط وقتی revision تغییر کرده یا force */
    suspend fun syncFromPanel(force: Boolean = false): SyncResult = withContext(Dispatchers.IO) {
        // A blank stored revision, as after the first install, always takes the full path below.
        val config = loadConfig()
        if (!force && config.lastRevision.isNotBlank()) {
            // Any failure during the quick revision check falls back to a full sync
            runCatching {
                val meta = api.fetchMeta(config)
                val remoteRev = meta.optString("revision", "")
                // A blank remote revision never counts as a match, so it forces a full sync.
                if (remoteRev.isNotBlank() && remoteRev == config.lastRevision) {
                    val notify = api.fetchNotification(config)
                    // Returns the stored profiles unchanged. The first flag is true only on this
                    // path and false after a full download.
                    val profiles = loadProfiles()
                    return@withContext SyncResult(
                        true,
                        profiles,
                        notify,
                        remoteRev,
                        "همگام است — تغییری در پنل نبود.",
                        true,
                    )
                }
            }
        }

        // The full path has no runCatching, so a failure here propagates to the caller.
        val data = api.fetchSync(config)
        val remote = api.parseServers(data)
        val merged = mergeProfiles(loadProfiles(), remote)
        saveProfiles(merged)

        val rev = data.optString("revision", "")
        // Uses the notification embedded in the sync response when present, where already_seen
        // defaults to true. Otherwise the notification is fetched with a second request.
        val notification = data.optJSONObject("notification")?.let {
            PanelNotification(
                enabled = it.optBoolean("enabled"),
                text = it.optString("text", ""),
                hash = it.optString("hash", ""),
                show = it.optBoolean("show"),
                alreadySeen = it.optBoolean("already_seen", true),
            )
        } ?: api.fetchNotification(config)

        saveConfig(
            config.copy(
                lastRevision = rev.ifBlank { config.lastRevision },
                lastNotifyHash = notification.hash.ifBlank { config.lastNotifyHash },
            )
        )

        SyncResult(
            false,
            merged,
            notification,
            rev,
            "${merged.size} سرور از پنل همگام شد.",
            true,
        )
    }

    suspend fun fetchNotification(): PanelNotification = withContext(Dispatchers.IO) {
        api.fetchNotification(loadConfig())
    }

    suspend fun markNotifySeen(hash: String) = withContext(Dispatchers.IO) {
        val config = loadConfig()
        // Reports to the panel first, so if that call throws, the hash is not saved locally.
        api.markNotifySeen(config, hash)
        saveConfig(config.copy(lastNotifyHash = hash))
    }

    suspend fun sendHeartbeat(status: String, profile: ServerProfile?): Boolean =
        withContext(Dispatchers.IO) {
            // With no profile, the payload carries server_id 0 and empty strings. The profile name
            // is sent as both server_name and profile_name.
            val payload = JSONObject()
                .put("status", status)
                .put("server_id", profile?.panelId ?: 0)
                .put("server_name", profile?.name ?: "")
                .put("server_ip", profile?.server ?: "")
                .put("profile_name", profile?.name ?: "")
                .put("username", profile?.username ?: "")
            api.sendHeartbeat(loadConfig(), payload)
        }

    suspend fun selectedProfile(): ServerProfile? = withContext(Dispatchers.IO) {
        val profiles = loadProfiles()
        if (profiles.isEmpty()) return@withContext null
        // Lookup order is the stored panel id, then the stored name, then the first profile. For
        // example, a stale id that matches nothing falls through to the name.
        selectedPanelId()?.let { id ->
            profiles.find { it.panelId == id }?.let { return@withContext it }
        }
        val name = selectedName()
        profiles.find { it.name == name } ?: profiles.firstOrNull()
    }

    suspend fun pingPanel(): Boolean = withContext(Dispatchers.IO) {
        // Reports true only when fetchMeta returns without throwing. Any exception gives false.
        runCatching {
            val config = loadConfig()
            api.fetchMeta(config)
            true
        }.getOrDefault(false)
    }

    private fun mergeProfiles(existing: List<ServerProfile>, remote: List<ServerProfile>): List<ServerProfile> {
        // The result holds only servers the panel returned, so local profiles missing from the
        // panel are dropped. Per server, it carries over the matching local username, password,
        // rememberPassword and pingMs. It resets the WireGuard data, psk and wgPingMs, and forces
        // vpnType to "openvpn".
        return remote.map { r ->
            // Prefer a match by panel id, then fall back to a match by name
            val local = existing.find { e -> e.panelId == r.panelId && r.panelId != null }
                ?: existing.find { e -> e.name == r.name }
            // For example, a local profile with panelId 3 and username "u", merged with a remote
            // server with panelId 3 renamed "New", yields "New" with username "u".
            r.copy(
                username = local?.username.orEmpty(),
                password = local?.password.orEmpty(),
                psk = "",
                rememberPassword = local?.rememberPassword ?: true,
                wireguard = WireGuardConfig(),
                pingMs = local?.pingMs,
                wgPingMs = null,
                openvpn = r.openvpn,
                openvpnLocal = false,
                vpnType = "openvpn",
            )
        }
    }

    private fun toJson(p: ServerProfile): JSONObject {
        val wg = JSONObject()
            .put("private_key", p.wireguard.privateKey)
            .put("public_key", p.wireguard.publicKey)
            .put("server_public_key", p.wireguard.serverPublicKey)
            .put("endpoint", p.wireguard.endpoint)
            .put("address", p.wireguard.address)
            .put("allowed_ips", p.wireguard.allowedIps)
            .put("dns", p.wireguard.dns)
            .put("keepalive", p.wireguard.keepalive)
        val ov = JSONObject()
            .put("config_base64", p.openvpn.configBase64)
            .put("remote", p.openvpn.remote)
            .put("protocol", p.openvpn.protocol)
        // Null ids and pings are written as JSON null so toProfile can tell them apart from a real
        // number.
        return JSONObject()
            .put("name", p.name)
            .put("server", p.server)
            .put("username", p.username)
            .put("password", p.password)
            .put("psk", p.psk)
            .put("rememberPassword", p.rememberPassword)
            .put("panelId", p.panelId ?: JSONObject.NULL)
            .put("updatedAt", p.updatedAt)
            .put("pingMs", p.pingMs ?: JSONObject.NULL)
            .put("wgPingMs", p.wgPingMs ?: JSONObject.NULL)
            .put("wireguard", wg)
            .put("openvpn", ov)
            .put("openvpnLocal", p.openvpnLocal)
            .put("vpnType", p.vpnType)
    }

    private fun toProfile(o: JSONObject): ServerProfile {
        val wg = o.optJSONObject("wireguard")
        val ovj = o.optJSONObject("openvpn")
        return ServerProfile(
            name = o.optString("name"),
            server = o.optString("server"),
            username = o.optString("username"),
            password = o.optString("password"),
            psk = o.optString("psk"),
            rememberPassword = o.optBoolean("rememberPassword", true),
            panelId = if (o.has("panelId") && !o.isNull("panelId")) o.optInt("panelId") else null,
            updatedAt = o.optString("updatedAt"),
            pingMs = if (o.has("pingMs") && !o.isNull("pingMs")) o.optInt("pingMs") else null,
            wgPingMs = if (o.has("wgPingMs") && !o.isNull("wgPingMs")) o.optInt("wgPingMs") else null,
            wireguard = if (wg != null) {
                WireGuardConfig(
                    privateKey = wg.optString("private_key", ""),
                    publicKey = wg.optString("public_key", ""),
                    serverPublicKey = wg.optString("server_public_key", ""),
                    endpoint = wg.optString("endpoint", ""),
                    address = wg.optString("address", ""),
                    allowedIps = wg.optString("allowed_ips", "0.0.0.0/0"),
                    dns = wg.optString("dns", "1.1.1.1"),
                    keepalive = wg.optInt("keepalive", 25),
                )
            } else {
                WireGuardConfig()
            },
            openvpn = if (ovj != null) {
                // A profile saved without an openvpn object gets an empty OpenVpnConfig, and a
                // missing protocol becomes "tcp".
                OpenVpnConfig(
                    configBase64 = ovj.optString("config_base64", ""),
                    remote = ovj.optString("remote", ""),
                    protocol = ovj.optString("protocol", "tcp"),
                )
            } else {
                OpenVpnConfig()
            },
            openvpnLocal = o.optBoolean("openvpnLocal", false),
            vpnType = o.optString("vpnType", "openvpn"),
        )
    }
}
