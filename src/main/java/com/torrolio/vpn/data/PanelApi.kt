/*
 * Talks to the panel's HTTP JSON routes: it reads meta, sync and notification data, posts
 * seen-marks and heartbeats, and turns a sync reply into server profiles. Each request gets a
 * fresh OkHttpClient from client(), whose sockets (and, on Android Q and later, DNS lookups) are
 * bound to the best non-VPN network that underlyingNetwork() picks. GET routes go through getJson,
 * which throws IllegalStateException with a message shaped by friendlyNetworkError. The POST
 * methods instead return false on any failure. The deviceId and API key travel in query strings,
 * JSON bodies and the X-Api-Key header.
 */
package com.torrolio.vpn.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import java.net.ConnectException
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class PanelApi(private val context: Context, private val deviceId: String) {
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    fun fetchMeta(config: PanelConfig): JSONObject =
        getJson(join(config.panelUrl, "api/meta.php?api_key=${enc(config.apiKey)}"), config.apiKey)

    fun fetchSync(config: PanelConfig): JSONObject {
        // Each value goes through enc, so characters such as spaces or ampersands in the key or
        // device id cannot break the query string.
        val url = join(config.panelUrl, "api/sync.php?api_key=${enc(config.apiKey)}&device_id=${enc(deviceId)}&client=android")
        return getJson(url, config.apiKey)
    }

    fun fetchNotification(config: PanelConfig): PanelNotification {
        val url = join(config.panelUrl, "api/notification.php?api_key=${enc(config.apiKey)}&device_id=${enc(deviceId)}")
        val data = getJson(url, config.apiKey)
        // Missing flags read as false, except alreadySeen, which defaults to true when the field
        // is absent.
        return PanelNotification(
            enabled = data.optBoolean("enabled"),
            text = data.optString("text", ""),
            hash = data.optString("hash", ""),
            show = data.optBoolean("show"),
            alreadySeen = data.optBoolean("already_seen", true),
        )
    }

    fun markNotifySeen(config: PanelConfig, hash: String): Boolean {
        // A blank hash returns false without sending any request.
        if (hash.isBlank()) return false
        val url = join(config.panelUrl, "api/notification.php")
        val payload = JSONObject().put("device_id", deviceId).put("hash", hash).put("mark_seen", true).toString()
        val req = Request.Builder().url(url).post(payload.toRequestBody(jsonType))
            .header("Accept", "application/json").header("Content-Type", "application/json")
            .header("X-Api-Key", config.apiKey).header("User-Agent", "TorrolioVPN-Android/1.0").build()
        // runCatching turns network and JSON parse errors into false. The return false inside use
        // leaves the whole method, and use still closes the response first.
        return runCatching {
            client().newCall(req).execute().use { r ->
                if (!r.isSuccessful) return false
                val text = r.body?.string().orEmpty()
                JSONObject(text).optBoolean("")
            }
        }.getOrDefault(false)
    }

    /** Live VPN status → panel. */
    fun sendHeartbeat(config: PanelConfig, payload: JSONObject): Boolean {
        val url = join(config.panelUrl, "api/heartbeat.php")
        // This writes into the caller's JSONObject, so the passed payload keeps device_id and
        // app_version after the call.
        payload.put("device_id", deviceId)
        payload.put("app_version", "1.5.9-android")
        val req = Request.Builder().url(url).post(payload.toString().toRequestBody(jsonType))
            .header("Accept", "application/json").header("Content-Type", "application/json")
            .header("X-Api-Key", config.apiKey).header("User-Agent", "TorrolioVPN-Android/1.0").build()
        return runCatching {
            client().newCall(req).execute().use { r ->
                if (!r.isSuccessful) return false
                val text = r.body?.string().orEmpty()
                runCatching { JSONObject(text).optBoolean("", false) }.getOrDefault(false)
            }
        }.getOrDefault(false)
    }

    /**
     * Entries whose openvpn block is not isReady are skipped, so the result can be shorter than
     * the servers array or empty. A missing array yields an empty list. getJSONObject throws if an
     * element is not an object.
     */
    fun parseServers(data: JSONObject): List<ServerProfile> {
        val arr = data.optJSONArray("servers") ?: JSONArray()
        val out = mutableListOf<ServerProfile>()
        for (i in 0 until arr.length()) {
            val s = arr.getJSONObject(i)
            val ovpn = parseOvpn(s.optJSONObject("openvpn"))
            if (!ovpn.isReady) continue
            out.add(
                ServerProfile(
                    name = s.optString("name", ovpn.remoteHost()),
                    server = ovpn.remoteHost().ifBlank { s.optString("server", s.optString("", "")) },
                    remoteDevicesOnline = s.optInt("", 0).takeIf { it > 0 },
                    updatedAt = s.optString("updated_at", ""),
                    openvpn = ovpn,
                ),
            )
        }
        return out
    }

    private fun parseOvpn(j: JSONObject?): OpenVpnConfig {
        // A missing openvpn block gives a default OpenVpnConfig. parseServers then drops it unless
        // that default is ready.
        if (j == null) return OpenVpnConfig()
        return OpenVpnConfig(
            configBase64 = j.optString("config_base64", ""),
            remote = j.optString("remote", ""),
            protocol = j.optString("protocol", "tcp"),
        )
    }

    /** GETs a panel route and returns its JSON; failures are rethrown with a readable message. */
    private fun getJson(url: String, apiKey: String): JSONObject {
        val req = Request.Builder().url(url).get()
            .header("Accept", "application/json")
            .header("X-Api-Key", apiKey)
            .header("User-Agent", "TorrolioVPN-Android/1.0").build()
        return try {
            client().newCall(req).execute().use { r ->
                val raw = r.body?.string().orEmpty()
                // The body is read before the status check so the error message can carry up to
                // 180 characters of it.
                if (!r.isSuccessful) {
                    throw IllegalStateException("HTTP ${r.code}: ${raw.take(180)}")
                }
                // A blank body is parsed as an empty object rather than failing in the JSON
                // parser.
                val j = JSONObject(raw.ifBlank { "{}" })
                if (!j.optBoolean("", false)) {
                    throw IllegalStateException(j.optString("error", "خطای پنل"))
                }
                j
            }
        } catch (e: Exception) {
            // This also catches the IllegalStateExceptions thrown just above. They have no cause,
            // so their own text reaches friendlyNetworkError and, unless it matches a pattern
            // there, is kept. For example, "HTTP 500: ..." falls through to the else branch.
            throw IllegalStateException(friendlyNetworkError(e), e)
        }
    }

    /**
     * A new client is built on every call, so connections are not pooled across requests.
     */
    private fun client(): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(18, TimeUnit.SECONDS)
            .writeTimeout(18, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .followRedirects(true)
        val network = underlyingNetwork()
        if (network != null) {
            // Sockets from this factory are bound to the chosen network, so panel traffic is not
            // routed through the VPN interface.
            builder.socketFactory(network.socketFactory)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                builder.dns(object : Dns {
                    override fun lookup(hostname: String): List<InetAddress> = network.getAllByName(hostname).toList()
                })
            }
        }
        return builder.build()
    }

    private fun underlyingNetwork(): Network? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Only non-VPN networks with internet capability are scored: Wi-Fi 30, Ethernet 25,
        // cellular 20, others 10, plus 5 if validated. A validated cellular network (25) loses to
        // an unvalidated Wi-Fi network (30). On a tie, maxByOrNull keeps the first network in the
        // list.
        return cm.allNetworks
            .mapNotNull { network ->
                val caps = cm.getNetworkCapabilities(network) ?: return@mapNotNull null
                if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                ) return@mapNotNull null
                val transportScore = when {
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 30
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 25
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 20
                    else -> 10
                }
                network to transportScore + if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) 5 else 0
            }
            .maxByOrNull { it.second }
            ?.first
            ?: cm.activeNetwork?.takeIf { !(cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ?: false) }
    }

    private fun friendlyNetworkError(e: Throwable): String {
        // The message comes from the deepest cause in the chain, not from the wrapper.
        val root = generateSequence(e) { it.cause }.last()
        val msg = root.message.orEmpty()
        // Branches are checked in order and the first match wins. A blank message or one
        // mentioning "java." gets the generic text.
        return when {
            root is UnknownHostException || msg.contains("Unable to resolve host", true) -> ""
            root is SocketTimeoutException || msg.contains("timeout", true) || msg.contains("timed out", true) -> "پاسخ پنل دیر آمد — دوباره همگام\u200cسازی کنید."
            root is ConnectException || msg.contains("Failed to connect", true) || msg.contains("ECONNREFUSED", true) -> ""
            msg.contains("Cleartext", true) -> "دسترسی HTTP به پنل مسدود است."
            msg.isBlank() || msg.contains("java.") || msg.startsWith("failed to connect", true) -> "ارتباط با پنل برقرار نشد."
            else -> msg
        }
    }

    /**
     * Trimming avoids doubled slashes. For example, " host/panel/ " and "/api/x" give
     * "host/panel/api/x".
     */
    private fun join(base: String, route: String): String {
        val b = base.trim().trimEnd('/')
        val r = route.trimStart('/')
        return "$b/$r"
    }

    /**
     * URLEncoder form-encodes, so a space becomes "+" rather than "%20".
     */
    private fun enc(v: String) = URLEncoder.encode(v, Charsets.UTF_8.name())
}
