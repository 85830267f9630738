/*
 * Runs an optional proxy on a fixed port and serves each client on its own thread. A persisted
 * flag gates applyIfNeeded, which starts a single listener thread. Each accepted client's thread
 * reads the request head, then either tunnels a CONNECT or rewrites a plain request to origin
 * form, and after that relays bytes both ways. Every live socket, client or upstream, sits in one
 * shared set, so clear can cut the listener and all connections at once.
 */
package com.torrolio.vpn.vpn

import android.content.Context
import java.io.InputStream
import java.io.OutputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shares the VPN with devices on the phone's hotspot. Without root the hotspot can't be routed
 * through the VPN, so sharing is a plain HTTP proxy (CONNECT tunnels and plain requests) on all
 * interfaces; its outgoing connections take the phone's default route, the VPN when it is up.
 */
object HotspotVpnShare {
    private const val PREFS = "torrolio_hotspot"
    private const val KEY = "share_over_vpn"
    const val PORT = 8282

    data class Result(val ok: Boolean, val message: String)

    private var server: ServerSocket? = null
    /**
     * Holds the accepted clients and the upstream sockets opened for them. close removes each
     * socket as its connection ends, and clear closes whatever is left.
     */
    private val sockets = Collections.synchronizedSet(mutableSetOf<Socket>())

    fun isEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, false)

    fun setEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY, enabled).apply()
    }

    /** Starts the proxy when the setting is on (once; a running one is reused); a no-op otherwise. */
    suspend fun applyIfNeeded(context: Context): Result = withContext(Dispatchers.IO) {
        // With the setting off this returns not-ok with an empty message and leaves a running
        // proxy alone; stopping it is clear's job.
        if (!isEnabled(context)) return@withContext Result(false, "")
        try {
            synchronized(this@HotspotVpnShare) {
                // A listener is bound only when none exists, so a repeat call just reports the
                // addresses again. A bind failure, such as the port being taken, lands in the
                // catch below.
                if (server == null) server = ServerSocket(PORT).also { s -> thread(name = "hotspot-proxy") { accept(s) } }
            }
            // Lists every non-loopback IPv4 address on every interface, each with the port, so two
            // interfaces give two "address:8282" entries. When none are found, a generic hotspot
            // hint with the port is shown instead.
            val addresses = NetworkInterface.getNetworkInterfaces().toList()
                .flatMap { it.inetAddresses.toList() }
                .filter { it is Inet4Address && !it.isLoopbackAddress }
                .joinToString("، ") { "${it.hostAddress}:$PORT" }
                .ifBlank { "IP هات‌اسپات:$PORT" }
            Result(true, "اشتراک VPN روشن است — در دستگاه‌های دیگر پروکسی HTTP را $addresses بگذارید.")
        } catch (e: Exception) {
            Result(false, "اشتراک هات‌اسپات راه نیفتاد: ${e.message}")
        }
    }

    /** Closes the proxy and every connection through it. */
    @Synchronized
    fun clear() {
        // Closing the listener makes the blocked accept fail, which ends the accept loop.
        runCatching { server?.close() }
        server = null
        // Iterating a synchronized set needs its lock held. While the lock is held, client threads
        // calling close block on remove until the loop is done.
        synchronized(sockets) {
            sockets.forEach { runCatching { it.close() } }
            sockets.clear()
        }
    }

    /**
     * Runs on the hotspot-proxy thread. Any accept failure, including the one that clear causes,
     * ends the loop.
     */
    private fun accept(listener: ServerSocket) {
        while (!listener.isClosed) {
            val client = runCatching { listener.accept() }.getOrNull() ?: break
            sockets.add(client)
            // Each client gets one thread. Whatever serve throws is swallowed, and the client
            // socket is then always closed and removed.
            thread(name = "hotspot-client") { runCatching { serve(client) }; close(client) }
        }
    }

    /**
     * Handles only the first request on a connection: its request line must split into exactly
     * three parts, or the connection is dropped. After forwarding that request, everything else on
     * the connection is relayed byte for byte without parsing.
     */
    private fun serve(client: Socket) {
        val input = client.getInputStream()
        val head = readHead(input) ?: return
        val lines = head.split("\r\n")
        val (method, target, version) = lines[0].split(" ").takeIf { it.size == 3 } ?: return
        if (method.equals("CONNECT", true)) {
            // Splits the target at its last colon, so "h:8443" gives host h and port 8443. A bare
            // "h" gives "h" for both parts; the port part is not a number and falls back to 443.
            val upstream = open(target.substringBeforeLast(':'), target.substringAfterLast(':').toIntOrNull() ?: 443)
            client.getOutputStream().write("$version 200 Connection established\r\n\r\n".toByteArray())
            relay(client, upstream)
            return
        }
        // A plain request names the whole URL: it goes out in origin form, without proxy headers.
        val url = java.net.URI(target)
        val port = if (url.port > 0) url.port else 80
        // A target with no host, such as a bare path, ends the request without an answer.
        val upstream = open(url.host ?: return, port)
        val path = (url.rawPath.ifBlank { "/" }) + (url.rawQuery?.let { "?$it" } ?: "")
        // Drops headers starting with "Proxy-" in any letter case, along with the empty strings
        // that split leaves.
        val headers = lines.drop(1).filter { it.isNotEmpty() && !it.startsWith("Proxy-", true) }
        val request = (listOf("$method $path $version") + headers).joinToString("\r\n") + "\r\n\r\n"
        upstream.getOutputStream().write(request.toByteArray())
        relay(client, upstream)
    }

    /**
     * Upstream sockets are registered too, so clear also cuts tunnels in progress. A connect
     * failure throws up into the runCatching around serve.
     */
    private fun open(host: String, port: Int): Socket = Socket(host, port).also { sockets.add(it) }

    /** Reads the request head up to the blank line, byte by byte so that no body is consumed. */
    private fun readHead(input: InputStream): String? {
        val out = StringBuilder()
        // Reads one byte at a time and maps each byte to one char. If the stream ends before the
        // blank line, the result is null.
        while (!out.endsWith("\r\n\r\n")) {
            val b = input.read()
            if (b < 0) return null
            out.append(b.toChar())
        }
        return out.toString().removeSuffix("\r\n\r\n")
    }

    /**
     * Client-to-upstream copying runs on a new thread while this thread copies upstream-to-client.
     * Whichever copy ends first closes the upstream socket, and the client socket is closed by the
     * caller once this returns.
     */
    private fun relay(client: Socket, upstream: Socket) {
        thread(name = "hotspot-up") { pipe(client.getInputStream(), upstream.getOutputStream()); close(upstream) }
        pipe(upstream.getInputStream(), client.getOutputStream())
        close(upstream)
    }

    private fun pipe(from: InputStream, to: OutputStream) {
        // An error on either stream ends the copy quietly; closing the sockets is left to relay
        // and its caller.
        runCatching { from.copyTo(to); to.flush() }
    }

    private fun close(socket: Socket) {
        runCatching { socket.close() }
        sockets.remove(socket)
    }
}
