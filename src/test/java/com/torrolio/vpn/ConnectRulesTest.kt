/*
 * Drives VpnConnector, the single engines and MainViewModel directly, without the activity.
 * Blocking connects run on a plain thread while the test thread keeps pumping AppHost's services
 * and the main looper, because a connect needs both to make progress. settled then waits for the
 * view model to stop being busy and to drop any message starting with the in-progress prefix, and
 * returns the message.
 */
package com.torrolio.vpn

import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.torrolio.vpn.data.OpenVpnConfig
import com.torrolio.vpn.data.ServerProfile
import com.torrolio.vpn.ui.MainViewModel
import com.torrolio.vpn.ui.runRefreshPings
import com.torrolio.vpn.vpn.ExternalOpenVpnConnector
import com.torrolio.vpn.vpn.OpenVpnConnector
import com.torrolio.vpn.vpn.PlatformIkev2Vpn
import com.torrolio.vpn.vpn.VpnConnector
import de.blinkt.openvpn.api.OpenVpnApiStandIn
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** The checks before a connect, the order in which VpnConnector tries its engines, and the engines' own rules. */
@RunWith(AndroidJUnit4::class)
class ConnectRulesTest {
    private lateinit var host: AppHost

    /**
     * Each round pumps services and sleeps 20 ms, failing after 30 seconds; a final idle flushes
     * main-looper work queued by the last change.
     */
    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            host.pump()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun settled(vm: MainViewModel): String {
        until { !vm.state.value.isBusy && !vm.state.value.message.startsWith("در حال") }
        return vm.state.value.message
    }

    /**
     * Runs off the test thread because until must keep pumping for the connect to finish;
     * getCompleted is only read after isCompleted is true.
     */
    private fun connect(profile: ServerProfile): VpnConnector.ConnectResult {
        val result = CompletableDeferred<VpnConnector.ConnectResult>()
        Thread { result.complete(runBlocking { VpnConnector.connect(host.app, profile) }) }.start()
        until { result.isCompleted }
        return result.getCompleted()
    }

    /**
     * A profile with credentials and the sample's config for port 12942, shared by several tests.
     */
    private val amsterdam = ServerProfile("Amsterdam", "127.0.0.1", username = "demo", password = "demo-pass",
        openvpn = OpenVpnConfig.fromRawText(AppHost.ovpn(12942))!!)

    @After fun tearDown() {
        if (::host.isInitialized) host.close()
    }

    @Test fun connectChecksStopBeforeAnyTunnel() {
        // The panel data holds only an empty notice file, so there are no servers and the first
        // connect is refused for having none selected.
        host = AppHost(mapOf("notice.txt" to ""))
        val empty = MainViewModel(host.app)
        settled(empty)
        empty.connect()
        assertEquals("ابتدا یک سرور انتخاب کنید.", settled(empty))

        // Next comes a stored profile with no OpenVPN config and a panel URL that fails, whose
        // connect gets a different refusal.
        runBlocking {
            host.app.repository.saveProfiles(listOf(ServerProfile("Old", "h", username = "u", password = "p")))
            host.app.repository.saveConfig(host.app.repository.loadConfig().copy(panelUrl = "http://127.0.0.1:9"))
        }
        val offline = MainViewModel(host.app)
        until { offline.state.value.profiles.isNotEmpty() }
        settled(offline)
        offline.connect()
        val message = settled(offline)
        assertTrue(message, message.startsWith("هنوز سروری از پنل نیامده."))
    }

    @Test fun embeddedEngineComesFirstAndConsentPassesThrough() {
        host = AppHost(AppHost.SAMPLE)
        // With the external app installed as well, consent is still asked for the embedded engine,
        // which is reported as the pending kind.
        host.installExternalApp()
        val profile = amsterdam
        ShadowVpnService.setPrepareResult(Intent("android.net.VpnService"))
        val consent = connect(profile)
        assertFalse(consent.ok)
        assertNotNull(consent.consentIntent)
        assertEquals(VpnConnector.PendingKind.OPENVPN, consent.pendingKind)

        ShadowVpnService.setPrepareResult(null)
        // With consent given, the embedded engine connects first, as its message with server and
        // port shows.
        val embedded = connect(profile)
        assertTrue(embedded.message, embedded.ok && embedded.message.startsWith("متصل — Amsterdam (OpenVPN 127.0.0.1:12942 · "))
    }

    @Test fun cancelledConnectStopsTheTunnelItStarted() {
        host = AppHost(AppHost.SAMPLE)
        host.installExternalApp()
        val frankfurt = amsterdam.copy(name = "Frankfurt", openvpn = OpenVpnConfig.fromRawText(AppHost.ovpn(12941))!!)
        // Starts a connect, waits for the panel to log a successful login on that port, then
        // cancels and requires the panel to log that connection closed.
        fun cancelOnceLoggedIn(port: Int, connect: suspend () -> Unit) {
            val job = CoroutineScope(Dispatchers.IO).launch { connect() }
            until { "vpn port=$port user=demo OK" in host.output }
            runBlocking { job.cancelAndJoin() }
            host.awaitLine("vpn port=$port user=demo closed")
        }
        // Runs once for the embedded engine and once for the external app, on different sample
        // ports, so their log lines can't be confused.
        cancelOnceLoggedIn(12942) { OpenVpnConnector.connect(host.app, amsterdam) }
        cancelOnceLoggedIn(12941) { ExternalOpenVpnConnector.connect(host.app, frankfurt) }
    }

    @Test fun externalAppBindingOutlivesARestartAndAServiceThatNeverConnects() {
        host = AppHost(AppHost.SAMPLE)
        host.installExternalApp()
        val result = CompletableDeferred<ExternalOpenVpnConnector.Result>()
        Thread { result.complete(runBlocking { ExternalOpenVpnConnector.connect(host.app, amsterdam) }) }.start()
        // Waits until the external app reports connected while the connect call is still running.
        until { ExternalOpenVpnConnector.isConnected(host.app) }
        // The external app restarts while bound: its service connects a second time.
        shadowOf(host.app).boundServiceConnections.single().onServiceConnected(null, OpenVpnApiStandIn())
        // The connect must still finish ok after the second onServiceConnected.
        until { result.isCompleted }
        assertTrue(result.getCompleted().message, result.getCompleted().ok)

        // The bind is accepted, but the main thread never hands on the connection.
        shadowOf(host.app).setBindServiceCallsOnServiceConnectedDirectly(false)
        // disconnect runs on its own thread and gets ten seconds; it must return even though the
        // bind never completes.
        val stop = Thread { runBlocking { ExternalOpenVpnConnector.disconnect(host.app) } }.apply { start() }
        stop.join(10_000)
        // Direct binds are restored before the assertion, so the host's teardown runs with binds
        // working again.
        shadowOf(host.app).setBindServiceCallsOnServiceConnectedDirectly(true)
        assertFalse("disconnect still waits for the bind", stop.isAlive)
    }

    @Test fun pingsKeepEditsMadeWhileTheyRun() {
        // A full accept queue leaves the probe of "Slow" waiting for its timeout.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { full ->
            val queued = List(3) { Socket().apply { runCatching { connect(full.localSocketAddress, 300) } } }
            host = AppHost(emptyMap())
            runBlocking {
                // Fast points at a sample port and Slow at the listener whose one-slot queue three
                // clients already filled; the panel URL fails, so sync leaves these profiles
                // alone.
                host.app.repository.saveProfiles(listOf("Fast" to 12942, "Slow" to full.localPort).map { (name, port) ->
                    ServerProfile(name, "127.0.0.1", openvpn = OpenVpnConfig.fromRawText(AppHost.ovpn(port))!!)
                })
                host.app.repository.saveConfig(host.app.repository.loadConfig().copy(panelUrl = "http://127.0.0.1:9"))
            }
            val vm = MainViewModel(host.app)
            until { vm.state.value.profiles.size == 2 }
            settled(vm)
            // The pings run on their own thread while the username is edited and saved on this
            // one.
            val pings = Thread { runBlocking { vm.runRefreshPings(force = true) } }.apply { start() }
            vm.updateUsername("edited")
            vm.saveProfile()
            until { vm.state.value.message == "پروفایل ذخیره شد." }
            // Confirms that the save finished while the pings were still in flight.
            assertTrue("the pings were still running", pings.isAlive)
            until { !pings.isAlive }
            val selected = vm.state.value.selectedIndex
            // After the pings write their results, both the in-memory list and storage must keep
            // the edit.
            assertEquals("edited", vm.state.value.profiles[selected].username)
            assertEquals("edited", runBlocking { host.app.repository.loadProfiles() }[selected].username)
            queued.forEach { it.close() }
        }
    }

    @Test fun ikev2ReadsTheProfileState() {
        // Uses the application directly, without an AppHost.
        val app = ApplicationProvider.getApplicationContext<TorrolioVpnApp>()
        val profile = ServerProfile("Office", "vpn.example.com", username = "u", password = "p")
        // Checks connect, isConnected and disconnect in order, as one round trip.
        assertTrue(PlatformIkev2Vpn.connect(app, profile).ok)
        assertTrue(PlatformIkev2Vpn.isConnected(app))
        assertTrue(PlatformIkev2Vpn.disconnect(app).ok)
        assertFalse("a disconnected profile", PlatformIkev2Vpn.isConnected(app))
    }
}
