package com.bribetec.kiosk

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * The steps the UI tests share: wait while the main looper runs, wait for a text, click a text once it is enabled, enter
 * the operator PIN, authorize a step of the platform devices page, activate the platform runtime, stage a terminal on the
 * devices page, long-press the attract screen.
 */
interface UiSteps {
    val compose: ComposeTestRule
    fun until(condition: () -> Boolean) = compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
    fun waitFor(text: String) = try { until { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() } } catch (e: Throwable) { println(compose.onRoot().printToString()); throw e }
    /** Clicks [text] once it is enabled (the devices page enables its steps when the platform's view arrives). */
    fun click(text: String, substring: Boolean = false) { val node = hasText(text, substring) and isEnabled(); try { until { compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() } } catch (e: Throwable) { println(compose.onRoot().printToString()); throw e }; compose.onAllNodes(node).onFirst().performClick() }
    /** The last matching key is pressed, since PIN pads can stack on screen. */
    fun pin(value: String = "246810") { waitFor("Login"); value.forEach { until { true }; compose.onAllNodesWithText(it.toString()).onLast().performClick() }; compose.onAllNodesWithText("Login").onLast().performClick() }
    /** A step of the devices page: its button, the confirmation and the operator PIN. */
    fun authorize(button: String) { click(button); click("Confirm"); pin() }
    /** From the operator overview: the stub's enrollment package prepared and the platform runtime activated behind the PIN. */
    fun activatePlatform() {
        click("Maintenance")
        compose.onNode(hasText("Enrollment package") and hasSetTextAction()).performTextReplacement("""{"kioskId":"5d0c6a1e-2b3f-4c7d-9e8a-1f2b3c4d5e6f","enrollmentCode":"stubEnrollmentCode-0123456789_abcdefghijklm"}""")
        click("Prepare Square canary"); pin(); waitFor("Target merchant: Corner Kiosk")
        click("Activate Platform runtime"); pin()
    }
    /** On the platform devices page: a terminal paired (the device code it shows signed in by [signIn]), verified and assigned, and the kiosk staged. */
    fun stageTerminal(signIn: (String) -> Unit) {
        authorize("Pair Square Terminal"); waitFor("sign in with device code: ")
        val shown = compose.onAllNodesWithText("sign in with device code: ", substring = true).fetchSemanticsNodes().single()
        val code = shown.config[SemanticsProperties.Text].joinToString().substringAfter("device code: ").take(6)
        signIn(code)
        authorize("Verify paired Terminal"); authorize("Assign Terminal"); waitFor("Assignment: TERM-$code")
        authorize("Proceed to STAGING"); waitFor("Lifecycle: STAGING")
    }
    /** J22: a long press on the attract screen opens the PIN pad. */
    fun longPress() {
        until { compose.onAllNodesWithTag("attract-tap-anywhere").fetchSemanticsNodes().isNotEmpty() }
        val attract = compose.onNodeWithTag("attract-tap-anywhere")
        attract.performTouchInput { down(center) }; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); attract.performTouchInput { up() }
    }
}
