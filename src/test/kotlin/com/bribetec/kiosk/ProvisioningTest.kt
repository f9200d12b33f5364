package com.bribetec.kiosk

import android.content.Context
import android.os.Looper
import java.time.Duration
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.bribetec.kiosk.stubs.AndroidKeyStoreStandIn
import com.bribetec.kiosk.stubs.StubBackend
import kotlinx.coroutines.Dispatchers
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Legacy provisioning jobs J34 and J36 through MainActivity against the stub backend on the operator's Devices page, then the pairing rules.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp-h4000dp")
@OptIn(ExperimentalTestApi::class)
class ProvisioningTest : UiSteps {
    companion object {
        private lateinit var stub: StubBackend
        private const val BASE = OperatorTest.BASE
        @JvmStatic @BeforeClass fun up() { stub = StubBackend().start() }
        @JvmStatic @AfterClass fun down() { stub.stop() }
    }

    @get:Rule override val compose = createEmptyComposeRule(effectContext = Dispatchers.Main)
    @Before fun keystore() = AndroidKeyStoreStandIn.install()
    @After fun noKeystore() = AndroidKeyStoreStandIn.uninstall()

    /** A device paired through the stub with its operator PIN set, launched and taken to Operator Mode; its token. */
    private fun operator(): String {
        val token = runBlocking {
            val p = KioskNetwork.json(BASE, "/pairings", "POST")
            stub.approvePairing(p.getString("pairingCode"))
            pairingRequest(BASE, "/pairings/${p.getString("pairingId")}", claimSecret = p.getString("pairingSecret")).getString("token")
        }
        val context = ApplicationProvider.getApplicationContext<Context>()
        val prefs = context.getSharedPreferences("kiosk", Context.MODE_PRIVATE)
        prefs.edit().putString("base", BASE).commit(); DeviceCredentialStore(context).save(token); OperatorPinStore(prefs).save("246810")
        ActivityScenario.launch(MainActivity::class.java)
        until { compose.onAllNodesWithTag("attract-tap-anywhere").fetchSemanticsNodes().isNotEmpty() }
        val attract = compose.onNodeWithTag("attract-tap-anywhere")
        attract.performTouchInput { down(center) }; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); attract.performTouchInput { up() }
        pin(); waitFor("Operator Mode")
        return token
    }

    // Effects run on the main looper (as in the app), which Robolectric runs only when idled.
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    // J34: a standalone device registers with its enrollment code, typed in lower case and too long
    @Test fun standaloneDeviceRegistersWithAnEnrollmentCode() {
        val token = operator()
        stub.devices[token]!!.deployment.put("managed", false)
        click("Devices"); waitFor("State: Standalone Device")
        compose.onNode(hasText("Enrollment code") and hasSetTextAction()).performTextReplacement("ab12cd34x")
        click("Register Device"); waitFor("Organisation: Corner Kiosk")
        assertEquals(true, stub.devices[token]!!.deployment.getBoolean("managed"))
    }

    // J36: the one-time controlled test and the activation each need the operator PIN; a wrong one reaches no backend
    @Test fun controlledTestIsArmedAndProductionActivatedBehindThePin() {
        val deployment = stub.devices[operator()]!!.deployment.put("state", "STAGING").put("testUsed", false)
        click("Devices"); waitFor("Arm the one-time Production payment test")
        click("Arm the one-time Production payment test"); pin("135791"); waitFor("Incorrect PIN")
        assertFalse(deployment.getBoolean("testArmed"))
        pin(); until { deployment.getBoolean("testArmed") }; waitFor("One controlled test enabled")
        deployment.put("testArmed", false).put("testUsed", true) // the owner's one payment
        // the kitchen box is the first of the two owner checkboxes
        compose.onAllNodes(isToggleable() and hasAnySibling(hasText("Owner verified kitchen / sticky label")))[0].performScrollTo().performClick()
        click("Activate production use now"); pin()
        until { deployment.getString("state") == "ACTIVE" }; waitFor("Activated. Run preflight before customer use.")
    }

    // The rules J34 rests on: pairing only while the confirmed managed deployment has no terminal, replacement only
    // once one is assigned, status of another terminal and a managed deployment without a terminal key refused
    // (its state writes go in a snapshot of their own: pending global ones would keep the next test's Compose from idling)
    @Test fun pairingAndReplacementFollowTheAssignment() = Snapshot.withMutableSnapshot {
        val state = DeviceConfigurationState(ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("rules", Context.MODE_PRIVATE), BASE)
        val deployment = JSONObject().put("managed", true).put("state", "STAGING").put("locationConfirmed", true).put("terminalId", "")
        state.acceptDeployment(deployment)
        assertTrue(state.canPair(true) && !state.canPair(false) && !state.canReplace(true))
        state.acceptDeployment(deployment.put("terminalId", "TERM-1"))
        assertTrue(!state.canPair(true) && state.canReplace(true))
        assertThrows(IOException::class.java) { state.acceptTerminal(JSONObject().put("online", true).put("status", "Online").put("terminalId", "TERM-2")) }
        assertThrows(IOException::class.java) { state.acceptDeployment(JSONObject().put("managed", true).put("state", "ACTIVE")) }
        assertEquals("TERM-1", state.assignedId)
    }
}
