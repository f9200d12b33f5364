package com.bribetec.kiosk

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import org.robolectric.Shadows.shadowOf

/** The steps the UI tests share: wait while the main looper runs, wait for a text, enter the operator PIN. */
interface UiSteps {
    val compose: ComposeTestRule
    fun until(condition: () -> Boolean) = compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
    fun waitFor(text: String) = try { until { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() } } catch (e: Throwable) { println(compose.onRoot().printToString()); throw e }
    /** The last matching key is pressed, since PIN pads can stack on screen. */
    fun pin(value: String = "246810") { waitFor("Login"); value.forEach { until { true }; compose.onAllNodesWithText(it.toString()).onLast().performClick() }; compose.onAllNodesWithText("Login").onLast().performClick() }
}
