/*
 * Tests the repository's panel sync and profile selection, and PanelApi's error messages, against
 * a MockWebServer that answers each request path from the answers map and gives 404 for any path
 * not in it. setUp starts that server, empties the app's DataStore and saves a PanelConfig with
 * the server's URL and key k. Each test then fills answers before it calls the repository, the API
 * or the view model. The ok() helper adds a true flag field to every answer body, and the last
 * test shows that the same {} body without that field counts as a panel error.
 */
package com.torrolio.vpn

import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.torrolio.vpn.data.OpenVpnConfig
import com.torrolio.vpn.data.PanelApi
import com.torrolio.vpn.data.PanelConfig
import com.torrolio.vpn.data.ServerProfile
import com.torrolio.vpn.data.dataStore
import com.torrolio.vpn.ui.MainViewModel
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** ProfileRepository's and PanelApi's rules against a panel that gives set answers. */
@RunWith(AndroidJUnit4::class)
class PanelRulesTest {
    private val app: TorrolioVpnApp = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use reads app.repository again instead of holding one instance from
     * construction.
     */
    private val repo get() = app.repository
    private val panel = MockWebServer()
    /**
     * The dispatcher reads this map on every request, so a test may replace an entry between
     * calls, as the second test does, and later requests get the new answer.
     */
    private val answers = mutableMapOf<String, MockResponse>()

    /**
     * Adds the true flag field that a successful answer carries: in the last test a bare {} body
     * fails with the generic panel message, while ok(JSONObject()) gives no error.
     */
    private fun ok(json: JSONObject) = MockResponse().setBody(json.put("", true).toString())

    /**
     * A panel server entry whose openvpn block holds the base64 config of the single line "remote
     * h <port>" plus a matching remote, e.g. server("B", 2) gives remote h 2 and h:2; the !!
     * throws if fromRawText refuses that text.
     */
    private fun server(name: String, port: Int) = JSONObject().put("name", name).put(
        "openvpn", JSONObject().put("config_base64", OpenVpnConfig.fromRawText("remote h $port")!!.configBase64).put("remote", "h:$port"),
    )

    /**
     * A full sync.php answer with the revision, the server list and a notification with the given
     * hash that is marked to show; the first test expects revision and hash to be stored as
     * lastRevision and lastNotifyHash.
     */
    private fun sync(revision: String, hash: String, vararg servers: JSONObject) = ok(
        JSONObject().put("revision", revision).put("servers", JSONArray(servers.toList()))
            .put("notification", JSONObject().put("hash", hash).put("text", "n").put("show", true)),
    )

    @Before fun setUp() {
        AppHost.clearSimulatedNetworks(app)
        panel.dispatcher = object : Dispatcher() {
            // Matches by encoded path only, so query strings and the HTTP method make no
            // difference.
            override fun dispatch(request: RecordedRequest) =
                answers[request.requestUrl!!.encodedPath] ?: MockResponse().setResponseCode(404)
        }
        panel.start()
        runBlocking {
            // The clear runs before saveConfig, so it cannot wipe the panel URL and key that every
            // test needs.
            app.dataStore.edit { it.clear() }
            repo.saveConfig(PanelConfig(panelUrl = panel.url("/").toString(), apiKey = "k"))
        }
    }

    @After fun tearDown() = panel.shutdown()

    /**
     * A is matched by name and keeps its username, password and remember flag, while its psk comes
     * back empty. Gone is not in the answer and is dropped, and the new B arrives with blank
     * credentials.
     */
    @Test fun syncMergesKeepsCredentialsAndDropsServersThePanelNoLongerLists() = runBlocking {
        repo.saveProfiles(listOf(
            ServerProfile("A", "h", username = "u", password = "p", rememberPassword = false, psk = "x"),
            ServerProfile("Gone", "h"),
        ))
        answers["/api/sync.php"] = sync("r1", "h1", server("A", 1), server("B", 2))
        // With force set and no meta.php answer registered, the test expects a full sync rather
        // than a skip.
        val result = repo.syncFromPanel(force = true)
        assertFalse(result.skipped)
        assertEquals(listOf("A", "B"), repo.loadProfiles().map { it.name })
        val a = repo.loadProfiles()[0]
        assertEquals(listOf("u", "p", "false", ""), listOf(a.username, a.password, "${a.rememberPassword}", a.psk))
        assertEquals("" to "", repo.loadProfiles()[1].username to repo.loadProfiles()[1].password)
        assertEquals("r1" to "h1", repo.loadConfig().lastRevision to repo.loadConfig().lastNotifyHash)
    }

    @Test fun unchangedRevisionReturnsTheCachedServersAndBlankValuesKeepTheStoredOnes() = runBlocking {
        answers["/api/sync.php"] = sync("r1", "h1", server("A", 1))
        repo.syncFromPanel(force = true)
        // meta.php and notification.php now report the stored r1 and h1, which is what lets the
        // unforced sync below skip.
        answers["/api/meta.php"] = ok(JSONObject().put("revision", "r1"))
        answers["/api/notification.php"] = ok(JSONObject().put("hash", "h1"))
        // Blank revision and hash and an extra server B; the skipped sync returns the stored list,
        // so B is not seen yet.
        answers["/api/sync.php"] = sync("", "", server("A", 1), server("B", 2))
        val skipped = repo.syncFromPanel(force = false)
        assertTrue(skipped.skipped)
        assertEquals(listOf("A"), skipped.profiles.map { it.name })

        // Forced, this answer is applied and B is added, yet lastRevision and lastNotifyHash stay
        // r1 and h1 because blank values keep the stored ones.
        repo.syncFromPanel(force = true)
        assertEquals(2, repo.loadProfiles().size)
        assertEquals("r1" to "h1", repo.loadConfig().lastRevision to repo.loadConfig().lastNotifyHash)
    }

    /**
     * Trace: with nothing selected the first profile, A, is chosen; saving B selects B; a
     * selection with the unknown panelId 99 still finds B by its name; None with panelId 7 finds
     * A, because the id is checked before the name.
     */
    @Test fun selectionGoesByPanelIdThenNameThenFirst() = runBlocking {
        val a = ServerProfile("A", "h", panelId = 7)
        val b = ServerProfile("B", "h", panelId = 8)
        repo.saveProfiles(listOf(a, b))
        assertEquals("A", repo.selectedProfile()!!.name)
        repo.saveSelected(b)
        assertEquals("B", repo.selectedProfile()!!.name)
        repo.saveSelected(ServerProfile("B", "h", panelId = 99))
        assertEquals("B", repo.selectedProfile()!!.name)
        repo.saveSelected(ServerProfile("None", "h", panelId = 7))
        assertEquals("A", repo.selectedProfile()!!.name)
    }

    @Test fun panelErrorsBecomeReadableMessages() {
        val api = PanelApi(app, "device")
        val config = runBlocking { repo.loadConfig() }
        fun error(answer: MockResponse): String? {
            answers["/api/meta.php"] = answer
            // Gives the thrown message, or null when fetchMeta succeeds.
            return runCatching { api.fetchMeta(config) }.exceptionOrNull()?.message
        }
        // A non-2xx status gives the code and the body, e.g. 500 with the body boom gives HTTP
        // 500: boom.
        assertEquals("HTTP 500: boom", error(MockResponse().setResponseCode(500).setBody("boom")))
        // A 200 body with an error field uses that field as the message.
        assertEquals("bad key", error(MockResponse().setBody("""{"error":"bad key"}""")))
        // A 200 body with neither an error nor the flag gives the generic panel message.
        assertEquals("خطای پنل", error(MockResponse().setBody("{}")))
        assertEquals(null, error(ok(JSONObject())))
        assertFalse(api.markNotifySeen(config, ""))

        // No call is made below: the view model is expected to start a sync when it is created,
        // and this {} answer makes that sync fail.
        answers["/api/sync.php"] = MockResponse().setBody("{}")
        runBlocking { repo.saveProfiles(listOf(ServerProfile("A", "h"))) }
        val vm = MainViewModel(app)
        val end = System.currentTimeMillis() + 10_000
        // Polls for up to 10 s: idling the main looper runs the posted state updates, and the
        // short sleep gives the background HTTP call time to progress.
        while (vm.state.value.message != "خطای پنل" && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals("a panel error without a known cause is shown as it is", "خطای پنل", vm.state.value.message)
    }
}
