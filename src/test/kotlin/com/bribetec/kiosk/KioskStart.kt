package com.bribetec.kiosk

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.bribetec.kiosk.stubs.AndroidKeyStoreStandIn
import com.bribetec.kiosk.stubs.StubBackend
import java.io.File
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command's launcher, not a test: starts the backend stand-in (stubs/) and the Keystore stand-in,
 * launches MainActivity under Robolectric, prints the texts of the screen shown and saves a PNG of it
 * (target/screenshots/start.png).
 * Run with `mvn -q test -Dtest=KioskStart`; plain `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KioskStart {
    companion object {
        private lateinit var stub: StubBackend
        @JvmStatic @BeforeClass fun up() { AndroidKeyStoreStandIn.install(); stub = StubBackend().start() }
        @JvmStatic @AfterClass fun down() { stub.stop(); AndroidKeyStoreStandIn.uninstall() }
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        compose.waitForIdle()
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
            .forEach { println("SCREEN: $it") }
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText), useUnmergedTree = true).fetchSemanticsNodes()
            .forEach { println("SCREEN: [field] ${it.config[SemanticsProperties.EditableText].text}") }
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screenshots/start.png").apply { parentFile?.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("SCREEN: picture saved to $file")
    }
}
