package com.bribetec.kiosk

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.bribetec.kiosk.stubs.AndroidKeyStoreStandIn
import com.bribetec.kiosk.stubs.StubBackend
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// J3's error path: a stored device credential that the backend refuses (401) at startup is cleared
// and the kiosk goes back to setup.
@RunWith(RobolectricTestRunner::class)
class StartupCredentialTest {
    companion object {
        private lateinit var stub: StubBackend
        @JvmStatic @BeforeClass fun up() { stub = StubBackend().start() }
        @JvmStatic @AfterClass fun down() { stub.stop() }
    }

    @get:Rule val compose = createEmptyComposeRule()

    @After fun noKeystore() = AndroidKeyStoreStandIn.uninstall()

    @Test fun revokedCredentialAtStartupGoesBackToSetup() {
        AndroidKeyStoreStandIn.install()
        val context = ApplicationProvider.getApplicationContext<Context>()
        context.getSharedPreferences("kiosk", Context.MODE_PRIVATE).edit().putString("base", "https://kiosk-api.fleet.example/staging").commit()
        // The stub only creates devices in approvePairing, so this token is not in its devices
        // map, and every device call made with it gets a 401.
        DeviceCredentialStore(context).save("revoked-device-token")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(20_000) { compose.onAllNodesWithText("Device credential was revoked", substring = true).fetchSemanticsNodes().isNotEmpty() }
            assertEquals(1, compose.onAllNodesWithText("Request pairing code").fetchSemanticsNodes().size)
            assertEquals("", DeviceCredentialStore(context).read())
        }
    }
}
