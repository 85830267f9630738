/*
 * Drives the whole app through MainActivity and its Compose UI, with AppHost providing the panel
 * process and Robolectric services. Each test builds a host, launches the activity, and waits for
 * text to appear on screen. It then checks side effects in the panel's output lines, the stored
 * repository data or open sockets. waitFor is the main sync point: it keeps calling host.pump, so
 * services the app starts meanwhile actually run. On timeout it reports both the screen text and
 * the panel output.
 */
package com.torrolio.vpn

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.torrolio.vpn.data.ServerProfile
import com.torrolio.vpn.vpn.HotspotVpnShare
import com.torrolio.vpn.vpn.PanelHeartbeatService
import java.net.ConnectException
import java.net.Socket
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** The app's jobs, each driven through MainActivity as a user does, against the stand-ins. */
@RunWith(AndroidJUnit4::class)
class AppJobsTest {
    /**
     * An empty compose rule, because ActivityScenario launches the activity itself.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var host: AppHost
    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * The host is built before launch, so the activity's first load sees the fresh panel config.
     */
    private fun start(files: Map<String, String> = AppHost.SAMPLE, apiKey: String = "test-key") {
        host = AppHost(files, apiKey)
        launch()
    }

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Closing and relaunching recreates the activity, so anything still shown afterwards had to
     * come back from storage.
     */
    private fun relaunch() {
        scenario.close()
        launch()
    }

    /**
     * Matches substrings, so part of a longer status line is enough.
     */
    private fun shown(text: String) =
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Pumping inside the wait is required; without it, services the app starts would never run and
     * connects would never finish.
     */
    private fun waitFor(text: String, timeoutMs: Long = 15_000) = try {
        compose.waitUntil(timeoutMs) { host.pump(); shown(text) }
    } catch (e: androidx.compose.ui.test.ComposeTimeoutException) {
        throw AssertionError("'$text' not shown; screen: ${screen()}; panel: ${host.output}", e)
    }

    /**
     * Gathers every node's text and editable text, for failure messages and regex checks.
     */
    private fun screen() = compose.onAllNodes(SemanticsMatcher("any") { true }).fetchSemanticsNodes()
        .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(it.config.getOrNull(SemanticsProperties.EditableText)) }
        .joinToString(" | ")

    /**
     * Scrolls first so that a node outside the visible area can still be clicked.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Moves the main looper's clock forward to fire delayed polls and timers, then lets compose
     * settle.
     */
    private fun advance(seconds: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        compose.waitForIdle()
    }

    /**
     * Waits for the panel to show as connected, then fills the fields, which are found by their
     * label text.
     */
    private fun type(user: String, password: String) {
        waitFor("پنل: متصل")
        compose.onNode(hasSetTextAction() and hasText("نام کاربری")).performTextReplacement(user)
        compose.onNode(hasSetTextAction() and hasText("رمز عبور")).performTextReplacement(password)
    }

    private fun connect(user: String = "demo", password: String = "demo-pass") {
        type(user, password)
        click("اتصال")
    }

    /**
     * Waits on the connected line that names the server, with a longer timeout because a tunnel
     * has to come up.
     */
    private fun connected(server: String = "Amsterdam") {
        connect()
        waitFor("متصل — $server (OpenVPN", 30_000)
    }

    /**
     * Counts panel lines with the prefix across the whole run.
     */
    private fun count(line: String) = host.output.count { it.startsWith(line) }

    @After fun tearDown() {
        if (::host.isInitialized) host.close()
    }

    @Test fun startSyncsSelectsAndShowsThePanelStatus() {
        // The added entry replaces Frankfurt with identical text, so only the sample's two servers
        // are expected.
        start(AppHost.SAMPLE + ("Frankfurt.ovpn" to AppHost.ovpn(12941)))
        waitFor("پنل: متصل")
        waitFor("2 سرور OpenVPN از پنل (2 آماده)")
        waitFor("Amsterdam · ")
        assertTrue(shown("NORTHWIND VPN") && shown("اتصال") && shown("لیست سرورها"))
        // Pins resource entry names and the app name, so renaming any of these resources fails
        // this test.
        val pinned = listOf(R.string.app_name, R.string.vpn_channel, R.string.vpn_monitor_title, R.string.vpn_monitor_text,
            R.style.Theme_TorrolioVpn, R.xml.network_security_config, R.drawable.game_bg, R.drawable.torrolio_game_icon, R.mipmap.ic_launcher)
        assertEquals("app_name vpn_channel vpn_monitor_title vpn_monitor_text Theme.TorrolioVpn network_security_config game_bg torrolio_game_icon ic_launcher",
            pinned.joinToString(" ") { host.app.resources.getResourceEntryName(it) })
        assertEquals("NORTHWIND VPN", host.app.getString(R.string.app_name))
    }

    @Test fun startWithThePanelDownShowsTheSavedServersAndTheError() {
        // Built without start, so the saved profile and a panel URL that fails are in place before
        // the activity first loads.
        host = AppHost(AppHost.SAMPLE)
        runBlocking {
            host.app.repository.saveProfiles(listOf(ServerProfile("Saved", "127.0.0.1", username = "kept")))
            host.app.repository.saveConfig(host.app.repository.loadConfig().copy(panelUrl = "http://127.0.0.1:9"))
        }
        launch()
        waitFor("همگام‌سازی با پنل ناموفق بود.")
        assertTrue(shown("پنل: قطع") && shown("Saved · ") && shown("kept"))
    }

    @Test fun syncFetchesMergesAndSkipsAnUnchangedRevision() {
        start()
        type("demo", "demo-pass")
        click("ذخیره")
        waitFor("پروفایل ذخیره شد.")
        // Adds a third server file to the panel data, then presses the first ⟳ button to sync.
        host.write("Oslo.ovpn", AppHost.ovpn(12943))
        compose.onAllNodesWithText("⟳")[0].performClick()
        waitFor("3 سرور از پنل همگام شد.")
        // Sync merges rather than replaces: the username saved on Amsterdam survives it.
        assertEquals("demo", runBlocking { host.app.repository.loadProfiles() }.first { it.name == "Amsterdam" }.username)

        click("لیست سرورها")
        compose.onNodeWithText("Oslo", substring = true, useUnmergedTree = true).performClick()
        waitFor("«Oslo» — OpenVPN")
        // Twenty looper seconds fire the periodic sync. The real sleep gives background work time
        // to finish before the next advance, and the Oslo line still showing means no sync message
        // replaced it.
        advance(20)
        Thread.sleep(1500)
        advance(1)
        assertTrue("an unchanged revision keeps the screen", shown("«Oslo» — OpenVPN"))

        // Deleting a file changes the panel data, so the next periodic sync reports two servers
        // again.
        host.data.resolve("Oslo.ovpn").delete()
        advance(20)
        waitFor("2 سرور از پنل همگام شد.")
    }

    @Test fun syncWithAWrongKeyShowsTheKeyError() {
        // The app stores a key that differs from the panel's, so the first sync fails; pressing
        // another ⟳ button brings up the key error.
        start(apiKey = "wrong")
        waitFor("اتصال به پنل ناموفق")
        compose.onAllNodesWithText("⟳")[1].performClick()
        waitFor("کلید API پنل نامعتبر است.")
    }

    @Test fun chosenServerIsSavedAndRestored() {
        start()
        waitFor("Amsterdam · ")
        click("لیست سرورها")
        compose.onNodeWithText("Frankfurt", substring = true, useUnmergedTree = true).performClick()
        waitFor("«Frankfurt» — OpenVPN")
        // Frankfurt must still be selected after relaunch, which means it was read back from
        // storage.
        relaunch()
        waitFor("2 سرور OpenVPN از پنل")
        waitFor("Frankfurt · ")
    }

    @Test fun saveStoresTheCredentialsWithTheServer() {
        start()
        type("demo", "secret")
        // The first toggle is the switch whose saved state the last value reads; this click leaves
        // it false.
        compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        click("ذخیره")
        waitFor("پروفایل ذخیره شد.")
        val saved = runBlocking { host.app.repository.selectedProfile() }!!
        assertEquals(listOf("Amsterdam", "demo", "secret", "false"), listOf(saved.name, saved.username, saved.password, "${saved.rememberPassword}"))
    }

    @Test fun connectAsksConsentThenConnectsAndReports() {
        start()
        // A non-null prepare intent makes the connect ask for VPN consent.
        ShadowVpnService.setPrepareResult(Intent("android.net.VpnService"))
        connect()
        waitFor("مجوز VPN را تأیید کنید")
        // Clears the prepare result before answering, so the connect that follows consent is not
        // asked again.
        scenario.onActivity { activity ->
            val asked = shadowOf(activity).nextStartedActivityForResult
            ShadowVpnService.setPrepareResult(null)
            shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null)
        }
        waitFor("متصل — Amsterdam (OpenVPN 127.0.0.1:12942 · ", 30_000)
        waitFor("وضعیت: متصل (")
        // This panel line shows that the heartbeat reached the panel with the selected server's
        // details.
        host.awaitLine("heartbeat status=connected server_id=0 server_name=Amsterdam server_ip=127.0.0.1 profile_name=Amsterdam username=demo")
        host.pump()
        assertTrue(PanelHeartbeatService::class.java in host.services)
    }

    @Test fun connectRefusalsAndFailuresShowTheirMessages() {
        start()
        // An empty username is refused before any consent or tunnel.
        type("", "demo-pass")
        click("اتصال")
        waitFor("نام کاربری و رمز عبور را وارد کنید.")

        ShadowVpnService.setPrepareResult(Intent("android.net.VpnService"))
        connect()
        waitFor("مجوز VPN را تأیید کنید")
        // Cancelling the consent dialog goes through MainActivity's callback into the denied path.
        scenario.onActivity { shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null) }
        waitFor("مجوز VPN رد شد")

        ShadowVpnService.setPrepareResult(null)
        // A wrong password reaches the server and comes back as an authentication refusal, and the
        // status then reads disconnected.
        connect(password = "wrong")
        waitFor("احراز هویت OpenVPN رد شد", 30_000)
        assertTrue(shown("وضعیت: قطع"))
    }

    @Test fun connectFallsBackToTheExternalAppWhenInstalled() {
        // The unknown option makes the embedded engine fail with its error. Once the external app
        // is installed, the same connect succeeds through that app.
        val broken = mapOf("Oslo.ovpn" to AppHost.ovpn(12943, "fancy-option yes\n"), "users.txt" to "demo:demo-pass\n")
        start(broken)
        connect()
        waitFor("OpenVPN: Unrecognized option", 30_000)

        host.installExternalApp()
        click("اتصال")
        waitFor("متصل — Oslo (OpenVPN 127.0.0.1:12943)", 30_000)
        waitFor("وضعیت: متصل")
        click("قطع اتصال")
        waitFor("اتصال قطع شد.")
        // Four looper seconds give the status poll a turn after the disconnect.
        advance(4)
        assertTrue(screen(), shown("وضعیت: قطع"))
    }

    @Test fun disconnectStopsTheTunnelAndReports() {
        start()
        connected()
        click("قطع اتصال")
        waitFor("اتصال قطع شد.")
        waitFor("وضعیت: قطع")
        host.awaitLine("heartbeat status=disconnected")
        host.pump()
        assertFalse(PanelHeartbeatService::class.java in host.services)
    }

    @Test fun hotspotSettingIsKeptAndSharesTheVpnWhileConnected() {
        start()
        waitFor("Amsterdam · ")
        // The second toggle is the hotspot setting. The relaunch checks that it was stored, and
        // with no VPN up, nothing listens on the port yet.
        compose.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        relaunch()
        waitFor("2 سرور OpenVPN از پنل")
        compose.onAllNodes(isToggleable())[1].assertIsOn()
        assertThrows(ConnectException::class.java) { Socket("127.0.0.1", HotspotVpnShare.PORT) }

        // Connecting applies the setting, and the message must then list an address with the port.
        connected()
        waitFor("اشتراک VPN روشن است")
        waitFor(":${HotspotVpnShare.PORT}")
        // Sends a plain GET with a full URL for the panel's meta endpoint through the proxy and
        // expects the panel's reply body back.
        Socket("127.0.0.1", HotspotVpnShare.PORT).use { s ->
            val target = "${host.url}/api/meta.php?api_key=test-key"
            s.getOutputStream().write("GET $target HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n".toByteArray())
            assertTrue(s.getInputStream().bufferedReader().readText().contains("revision"))
        }
        // Turning the switch off must close the listener within five seconds.
        compose.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        compose.waitUntil(5_000) { runCatching { Socket("127.0.0.1", HotspotVpnShare.PORT).close() }.isFailure }
    }

    @Test fun panelNoticeIsShownOnceAndMarkedSeen() {
        // A notice file in the panel data brings up the notice dialog.
        start(AppHost.SAMPLE + ("notice.txt" to "سرور جدید اضافه شد"))
        waitFor("اطلاعیه مهم")
        assertTrue(shown("سرور جدید اضافه شد"))
        // Dismissing the dialog reports the notice as seen to the panel, so it is not shown again
        // after relaunch.
        compose.onNodeWithText("باشه").performClick()
        host.awaitLine("notice seen device=")
        relaunch()
        waitFor("2 سرور OpenVPN از پنل")
        assertFalse(shown("اطلاعیه مهم"))
    }

    @Test fun heartbeatServiceReportsWhileUpThenTheDropOnceAndStops() {
        start()
        connected()
        host.pump()
        val service = host.services.getValue(PanelHeartbeatService::class.java).get()
        // Waits for two connected beats, then advances 20 looper seconds and expects at least one
        // more, so the beat repeats with looper time.
        compose.waitUntil(10_000) { count("heartbeat status=connected") >= 2 }
        val before = count("heartbeat status=connected")
        advance(20)
        compose.waitUntil(10_000) { count("heartbeat status=connected") > before }

        // After an outside drop, the service must report the disconnect once and stop itself; the
        // half-second sleep gives a second report time to show up.
        host.dropTunnel()
        compose.waitUntil(30_000) { shadowOf(service).isStoppedBySelf }
        Thread.sleep(500)
        assertEquals(1, count("heartbeat status=disconnected"))
    }

    @Test fun pingsLabelEachServer() {
        // The test expects Zurich's address and port to give no ping, so Zurich shows the dash
        // used for a missing ping, while Frankfurt shows milliseconds.
        start(AppHost.SAMPLE + ("Zurich.ovpn" to "client\nremote 127.0.0.2 12999\n"))
        waitFor("Amsterdam · ")
        click("لیست سرورها")
        waitFor("Zurich · —")
        assertTrue(Regex("Frankfurt · \\d+ms").containsMatchIn(screen()))
    }

    /**
     * Each four-second advance gives the status poll one turn: after a drop, two misses keep the
     * status connected and the third turns it off.
     */
    @Test fun statusTurnsOffOnlyAfterThreeMissedPolls() {
        start()
        connected()
        waitFor("وضعیت: متصل (")
        host.dropTunnel()
        advance(4)
        advance(4)
        assertTrue(shown("وضعیت: متصل"))
        advance(4)
        assertTrue(shown("وضعیت: قطع"))
    }
}
