package com.torrolio.vpn

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var host: AppHost

    private fun start(files: Map<String, String> = AppHost.SAMPLE, apiKey: String = "test-key"): ActivityScenario<MainActivity> {
        host = AppHost(files, apiKey)
        return ActivityScenario.launch(MainActivity::class.java)
    }

    private fun waitFor(text: String, timeoutMs: Long = 15_000) = compose.waitUntil(timeoutMs) {
        host.pump()
        compose.onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @After fun tearDown() { if (::host.isInitialized) host.close() }

    @Test fun startSyncsAndShowsPanelStatus() {
        start()
        waitFor("پنل: متصل")
        waitFor("2 سرور OpenVPN از پنل")
        compose.onNodeWithText("NORTHWIND VPN").assertExists()
        compose.onNodeWithText("اتصال").assertExists()
    }
}
