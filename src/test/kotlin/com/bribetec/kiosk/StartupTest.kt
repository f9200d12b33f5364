package com.bribetec.kiosk

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.bribetec.kiosk.stubs.AndroidKeyStoreStandIn
import com.bribetec.kiosk.stubs.StubBackend
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Startup jobs J5 (runtime backend the deployment names) and J41 (runtime and revision summary)
// through MainActivity against the stub backend.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp-h4000dp")
@OptIn(ExperimentalTestApi::class)
class StartupTest : UiSteps {
    companion object { private const val BASE = OperatorTest.BASE }

    @get:Rule override val compose = createEmptyComposeRule(effectContext = Dispatchers.Main)
    // a stub of its own for each test: the platform's enrollment code is good once
    private lateinit var stub: StubBackend
    @Before fun up() { AndroidKeyStoreStandIn.install(); stub = StubBackend().start() }
    @After fun down() { stub.stop(); AndroidKeyStoreStandIn.uninstall() }
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    private val prefs get() = context.getSharedPreferences("kiosk", Context.MODE_PRIVATE)

    /** A device paired through the stub, its PIN set, launched on [BASE] until the attract screen shows. */
    private fun launch(): String {
        val token = runBlocking {
            val p = KioskNetwork.json(BASE, "/pairings", "POST")
            stub.approvePairing(p.getString("pairingCode"))
            pairingRequest(BASE, "/pairings/${p.getString("pairingId")}", claimSecret = p.getString("pairingSecret")).getString("token")
        }
        prefs.edit().putString("base", BASE).commit(); DeviceCredentialStore(context).save(token); OperatorPinStore(prefs).save("246810")
        return token
    }

    private fun attract() = until { compose.onAllNodesWithTag("attract-tap-anywhere").fetchSemanticsNodes().isNotEmpty() }
    private fun operator() { longPress(); pin(); waitFor("Operator Mode") }

    /**
     * From the operator overview, the enrollment package is prepared and the platform runtime activated behind the PIN;
     * the kiosk then restarts on its startup checks, from which the operator comes back to the overview.
     */
    private fun platform() {
        activatePlatform()
        until { RuntimeProfiles.kind(context) == "PLATFORM" }
        click("Operator Control — available after startup"); pin(); waitFor("Operator Mode")
    }

    // J5: the deployment names another runtime backend, which the trust rule admits only for the platform
    // origin itself; the kiosk stays on its backend and reaches the attract screen.
    @Test fun deploymentNamingAnUntrustedRuntimeBackendLeavesTheKioskOnItsOwn() {
        val token = launch()
        stub.devices[token]!!.deployment.put("runtimeBaseUrl", "https://kiosk-api.example").put("runtimeEnvironment", "STABLE")
        ActivityScenario.launch(MainActivity::class.java)
        attract()
        // a move would take two calls to the stub: the main looper runs for 3 s of real time first
        val end = System.currentTimeMillis() + 3_000; until { System.currentTimeMillis() > end }
        assertEquals(BASE, prefs.getString("base", ""))
    }

    // J41: the Sync & Content page names the runtime backend; on the platform runtime the overview shows the
    // environment, the installed release and whether the applied config revision is the one last offered.
    @Test fun operatorPagesShowTheRuntimeAndRevision() {
        val token = launch()
        stub.devices[token]!!.deployment.put("runtimeEnvironment", "STABLE")
        ActivityScenario.launch(MainActivity::class.java)
        operator()
        compose.onNodeWithText("Sync & Content").performClick(); waitFor("Runtime backend: STABLE\nRelease channel: STAGING")
        compose.onNodeWithText("Back to Operator Mode").performClick()
        platform()
        waitFor("Platform environment: PRODUCTION\nInstalled APK: 0.25 code30")
        waitFor("Presentation: Matches last observed desired revision")
    }

    // J25 on the platform runtime: Sync takes the catalog, config and presentation media from the kiosk's platform
    // config and records the enrollment binding.
    @Test fun syncOnThePlatformRuntimeUsesTheKioskConfig() {
        launch()
        ActivityScenario.launch(MainActivity::class.java)
        operator(); platform()
        compose.onNodeWithText("Sync & Content").performClick(); waitFor("Retry sync")
        val clicked = System.currentTimeMillis()
        compose.onNodeWithText("Sync").performClick()
        until { prefs.getString("platformMediaBinding", "")!!.endsWith(":5d0c6a1e-2b3f-4c7d-9e8a-1f2b3c4d5e6f") }
        until { listOf("Catalog", "Config", "Media").all { SyncDiagnostics(prefs).read(it).optLong("lastSuccess") >= clicked } }
    }
}
