package com.torrolio.vpn

import android.content.Intent
import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.torrolio.vpn.data.OpenVpnConfig
import com.torrolio.vpn.data.ServerProfile
import com.torrolio.vpn.ui.MainViewModel
import com.torrolio.vpn.vpn.VpnConnector
import kotlinx.coroutines.CompletableDeferred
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

/** The checks before a connect, and the order in which VpnConnector tries its engines. */
@RunWith(AndroidJUnit4::class)
class ConnectRulesTest {
    private lateinit var host: AppHost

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

    private fun connect(profile: ServerProfile): VpnConnector.ConnectResult {
        val result = CompletableDeferred<VpnConnector.ConnectResult>()
        Thread { result.complete(runBlocking { VpnConnector.connect(host.app, profile) }) }.start()
        until { result.isCompleted }
        return result.getCompleted()
    }

    @After fun tearDown() = host.close()

    @Test fun connectChecksStopBeforeAnyTunnel() {
        host = AppHost(mapOf("notice.txt" to ""))
        val empty = MainViewModel(host.app)
        settled(empty)
        empty.connect()
        assertEquals("ابتدا یک سرور انتخاب کنید.", settled(empty))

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
        host.installExternalApp()
        val profile = ServerProfile("Amsterdam", "127.0.0.1", username = "demo", password = "demo-pass",
            openvpn = OpenVpnConfig.fromRawText(AppHost.ovpn(12942))!!)
        ShadowVpnService.setPrepareResult(Intent("android.net.VpnService"))
        val consent = connect(profile)
        assertFalse(consent.ok)
        assertNotNull(consent.consentIntent)
        assertEquals(VpnConnector.PendingKind.OPENVPN, consent.pendingKind)

        ShadowVpnService.setPrepareResult(null)
        val embedded = connect(profile)
        assertTrue(embedded.message, embedded.ok && embedded.message.startsWith("متصل — Amsterdam (OpenVPN 127.0.0.1:12942 · "))
    }
}
