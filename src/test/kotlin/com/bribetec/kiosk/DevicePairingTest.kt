/*
 * Pairs a fresh MainActivity against a StubBackend shared by the whole class. The app requests a
 * code, then the test approves or expires it through the stub, or cancels it on screen, and checks
 * the token, the saved address and the pairing entries afterwards. The last two tests call request
 * and pairingRequest directly to pin down how error replies become KioskApiException with a status
 * and a code. AndroidKeyStoreStandIn is installed around each test for the credential store.
 */
package com.bribetec.kiosk

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.bribetec.kiosk.stubs.AndroidKeyStoreStandIn
import com.bribetec.kiosk.stubs.StubBackend
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// J1 (pair the device) and J2 (cancel pairing) through MainActivity against the stub backend, then the error paths they rest on.
@RunWith(RobolectricTestRunner::class)
class DevicePairingTest {
    companion object {
        private lateinit var stub: StubBackend
        @JvmStatic @BeforeClass fun up() { stub = StubBackend().start() }
        @JvmStatic @AfterClass fun down() { stub.stop() }
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val prefs get() = compose.activity.getSharedPreferences("kiosk", Context.MODE_PRIVATE)

    @Before fun keystore() = AndroidKeyStoreStandIn.install()
    @After fun noKeystore() = AndroidKeyStoreStandIn.uninstall()

    private fun waitFor(text: String) = compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Requests a code on screen, then reads the code the app stored in the preferences and checks
     * that this same code is displayed.
     */
    private fun requestCode(): String {
        compose.onNodeWithText("Request pairing code").performClick()
        waitFor("Pairing code")
        return prefs.getString("pairingCode", "")!!.also { compose.onNodeWithText(it).assertIsDisplayed() }
    }

    @Test fun approvedPairingStoresTokenAndMovesOn() {
        stub.approvePairing(requestCode())
        waitFor("Kiosk startup")
        val token = DeviceCredentialStore(compose.activity).read()
        // The saved token must work on /device and return the name the stub gave this device.
        assertEquals("Front counter kiosk", runBlocking { request("https://kiosk-api.fleet.example/staging", token, "/device") }.getString("name"))
        assertEquals("https://kiosk-api.fleet.example/staging", prefs.getString("base", ""))
        // After a successful claim, the stored pairing secret is emptied.
        assertEquals("", DeviceCredentialStore(compose.activity).readPairingSecret())
        // paired on the default address, the kiosk admits a customer
        waitFor("Tap to order")
        compose.onNodeWithTag("attract-tap-anywhere").performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithTag("dine-in-choice").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun cancelReturnsToSetupAndEndsThePairing() {
        requestCode()
        val id = prefs.getString("pairingId", "")!!
        val secret = DeviceCredentialStore(compose.activity).readPairingSecret()
        compose.onNodeWithText("Cancel").performClick()
        waitFor("Request pairing code")
        assertEquals("", prefs.getString("pairingId", ""))
        // After Cancel, claiming the old pairing with its secret fails with status 410. So Cancel
        // ends the pairing on the backend as well as clearing pairingId locally.
        val ended = assertThrows(KioskApiException::class.java) { runBlocking { pairingRequest("https://kiosk-api.fleet.example/staging", "/pairings/$id", claimSecret = secret) } }
        assertEquals(410, ended.statusCode)
    }

    @Test fun expiredPairingGoesBackToSetup() {
        stub.expirePairing(requestCode())
        waitFor("Pairing expired or credential replaced")
        compose.onNodeWithText("Request pairing code").assertIsDisplayed()
        // Expiry also clears the stored pairing code.
        assertEquals("", prefs.getString("pairingCode", ""))
    }

    @Test fun errorBodyBecomesKioskApiExceptionWithItsCode() {
        val denied = assertThrows(KioskApiException::class.java) { runBlocking { request("https://kiosk-api.example", "not-a-token", "/device") } }
        assertEquals(401 to "DEVICE_TOKEN_INVALID", denied.statusCode to denied.code)
    }

    @Test fun blankClaimSecretSendsNoHeader() = runBlocking {
        val id = pairingRequest("https://kiosk-api.example", "/pairings", "POST").getString("pairingId")
        // A secret made only of whitespace is refused with PAIRING_SECRET_REQUIRED.
        val blank = assertThrows(KioskApiException::class.java) { runBlocking { pairingRequest("https://kiosk-api.example", "/pairings/$id", claimSecret = " ") } }
        assertEquals("PAIRING_SECRET_REQUIRED", blank.code)
    }
}
