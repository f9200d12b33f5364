/*
 * Launches MainActivity with no saved token and checks that the setup screen shows the backend
 * address label, its prefilled default address and the pairing request button.
 */
package com.bribetec.kiosk

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun newDeviceStartsOnSetupScreen() {
        compose.onNodeWithText("Backend address").assertIsDisplayed()
        compose.onNodeWithText("https://kiosk-api.fleet.example/staging").assertIsDisplayed()
        compose.onNodeWithText("Request pairing code").assertIsDisplayed()
    }
}
