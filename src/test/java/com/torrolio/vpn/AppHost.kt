/*
 * Builds and tears down one test's environment. It creates a temporary data folder and feeds it to
 * a panel script started with python3, unless a panel URL is given. It resets the app's stored
 * settings to point at that panel and makes Robolectric deliver binds the way the tests need.
 * Tests call pump to turn the app's service starts into live services, and close to disconnect,
 * stop sharing, destroy services and the panel process, and delete the data.
 */
package com.torrolio.vpn

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.torrolio.vpn.data.PanelConfig
import com.torrolio.vpn.data.dataStore
import com.torrolio.vpn.vpn.HotspotVpnShare
import com.torrolio.vpn.vpn.VpnConnector
import de.blinkt.openvpn.api.OpenVpnApiStandIn
import de.blinkt.openvpn.core.IOpenVPNServiceInternal
import de.blinkt.openvpn.core.OpenVPNService
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

/**
 * The host's part of a run under Robolectric: the panel stand-in with its data, the stored panel
 * setting, a cleared simulated network, and the system's service work (starting the services that
 * the app asks for and serving OpenVPNService's binder).
 */
class AppHost(files: Map<String, String>, apiKey: String = "test-key", panelUrl: String? = null) : AutoCloseable {
    val app: TorrolioVpnApp = ApplicationProvider.getApplicationContext()
    val data: File = Files.createTempDirectory("panel").toFile()
    /**
     * Filled by a daemon reader thread while tests poll it, so it uses a copy-on-write list.
     */
    val output = CopyOnWriteArrayList<String>()
    private val panel: Process?
    val url: String
    val services = mutableMapOf<Class<*>, ServiceController<out Service>>()

    init {
        files.forEach { (name, text) -> write(name, text) }
        // No process is started when a URL is given. Otherwise the script takes a free port and
        // always gets the fixed key, so apiKey only changes what the app stores; a different value
        // leaves the app's key unlike the panel's.
        panel = if (panelUrl != null) null else ProcessBuilder(
            "python3", "stubs/panel/panel.py", "--port", "0", "--data", data.path, "--api-key", "test-key",
        ).redirectErrorStream(true).start().also { p ->
            Thread { p.inputStream.bufferedReader().forEachLine { output.add(it) } }.apply { isDaemon = true }.start()
        }
        // Takes the port after the last colon of the panel's "panel listening on" line, waiting up
        // to ten seconds for that line to appear.
        url = panelUrl ?: "http://127.0.0.1:" + awaitLine("panel listening on").substringAfterLast(':')
        clearSimulatedNetworks(app)
        // A null prepare result means VPN consent is already granted; tests that want the consent
        // prompt set an intent instead.
        ShadowVpnService.setPrepareResult(null)
        // Binds complete synchronously, so connectors receive their binder without a looper turn.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true)
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false) // as the system: only a crash disconnects
        runBlocking {
            // Clears the whole preference store before saving the config, so nothing from an
            // earlier test carries over.
            app.dataStore.edit { it.clear() }
            app.repository.saveConfig(PanelConfig(panelUrl = url, apiKey = apiKey))
        }
    }

    fun write(name: String, text: String) = File(data, name).writeText(text)

    /**
     * Polls every 20 ms for the first output line with the prefix. It fails after the timeout and
     * lists the whole output. Lines from earlier in the run also count, so a line seen once keeps
     * matching.
     */
    fun awaitLine(prefix: String, timeoutMs: Long = 10_000): String {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            output.firstOrNull { it.startsWith(prefix) }?.let { return it }
            Thread.sleep(20)
        }
        error("no line '$prefix' in $output")
    }

    /** Installs the separate OpenVPN for Android app's stand-in: its package and its API binder. */
    fun installExternalApp() {
        // Registers the package name, and sends a bind for the API action in that package to a
        // fixed component served by an OpenVpnApiStandIn binder.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "de.blinkt.openvpn" })
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent("de.blinkt.openvpn.api.IOpenVPNAPIService").setPackage("de.blinkt.openvpn"),
            ComponentName("de.blinkt.openvpn", "de.blinkt.openvpn.api.ExternalOpenVPNService"), OpenVpnApiStandIn(),
        )
    }

    /** Drops the embedded tunnel from outside the app, as the system would. */
    fun dropTunnel() {
        // Requires OpenVPNService to have been started through pump first, because getValue throws
        // otherwise. It stops the tunnel through the service's own internal binder.
        val service = services.getValue(OpenVPNService::class.java).get()
        IOpenVPNServiceInternal.Stub.asInterface(service.onBind(Intent(OpenVPNService.START_SERVICE)))!!.stopVPN(false)
    }

    /** Starts or commands the services that the app started since the last call. */
    fun pump() {
        // Runs pending main-looper work first, so starts queued by that work are seen in this
        // pass.
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            // An intent without a component is skipped, and the loop goes on draining the queue.
            if (intent.component == null) continue // a bind to another app
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            // Each service class is built and created once; later intents only call onStartCommand
            // on the same instance, always with start id 1.
            val controller = services.getOrPut(cls) { Robolectric.buildService(cls, intent).create() }
            controller.get().onStartCommand(intent, 0, 1)
            // Once OpenVPNService is running, binds with its START_SERVICE action are answered by
            // that instance's own binder, so the app reaches the live tunnel.
            if (cls == OpenVPNService::class.java) {
                val bind = Intent(app, OpenVPNService::class.java).setAction(OpenVPNService.START_SERVICE)
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    bind, ComponentName(app, cls), controller.get().onBind(bind),
                )
            }
        }
        // Services that stopped themselves are destroyed and dropped. A later start then builds a
        // fresh instance, and a test can check the map to see whether a service is still running.
        services.entries.removeIf { (_, c) -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
    }

    override fun close() {
        // Disconnects while the services still exist, then stops the proxy, then destroys the
        // services and the panel. waitFor lets the process exit before its data folder is deleted.
        runBlocking { VpnConnector.disconnect(app) }
        HotspotVpnShare.clear()
        services.values.forEach { it.destroy() }
        panel?.destroy()
        panel?.waitFor()
        data.deleteRecursively()
    }

    companion object {
        /** Robolectric's simulated networks have no real DNS: with none listed, okhttp uses the JVM's. */
        fun clearSimulatedNetworks(context: Context) {
            // Clears every simulated network and the active network info.
            val cm = shadowOf(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            cm.clearAllNetworks()
            cm.setActiveNetworkInfo(null)
        }

        fun ovpn(port: Int, extra: String = "") =
            "client\ndev tun\nproto tcp\nremote 127.0.0.1 $port\nnobind\npersist-key\nauth-user-pass\nverb 3\n$extra"

        /**
         * Two servers on distinct ports plus a users file; the test flows count on these names and
         * ports.
         */
        val SAMPLE = mapOf(
            "Frankfurt.ovpn" to ovpn(12941),
            "Amsterdam.ovpn" to ovpn(12942),
            "users.txt" to "demo:demo-pass\n",
        )
    }
}
