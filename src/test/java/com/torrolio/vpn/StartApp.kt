/*
 * Runs the app under Robolectric against a running panel given by panel.url and panel.key, using
 * the defaults when those properties are absent. It waits for the label پنل: متصل and then for
 * every … placeholder to disappear. It then prints every text on screen and writes a PNG of the
 * root. AppHost is created before the launch and pumped inside each wait predicate, so the host's
 * work runs while Compose polls.
 */
package com.torrolio.vpn

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start: the app under Robolectric against a running panel stand-in (-Dpanel.url,
 * -Dpanel.key). It does the host's part only, then prints the screen's texts and saves a screenshot.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val host = AppHost(emptyMap(), System.getProperty("panel.key", "demo-key"), System.getProperty("panel.url", "http://127.0.0.1:8088"))
        ActivityScenario.launch(MainActivity::class.java)
        // Wrapped in runCatching, so if the label does not appear within 20 s the timeout is
        // swallowed and the run still reports whatever the screen shows.
        runCatching { compose.waitUntil(20_000) { host.pump(); compose.onAllNodes(hasText("پنل: متصل")).fetchSemanticsNodes().isNotEmpty() } }
        // Not wrapped, so a placeholder that is still shown after 20 s fails the test.
        compose.waitUntil(20_000) { host.pump(); compose.onAllNodes(hasText("…")).fetchSemanticsNodes().isEmpty() }
        // Matches every node and takes both Text and EditableText, so the contents of input fields
        // are printed too.
        compose.onAllNodes(SemanticsMatcher("any") { true }).fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(it.config.getOrNull(SemanticsProperties.EditableText)) }
            .forEach { println("screen: $it") }
        // A relative path resolves against the working directory, and its target folder must
        // already exist or outputStream() throws.
        val file = File("target/start-screen.png")
        file.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
        host.close()
    }
}
