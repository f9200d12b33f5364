package com.bribetec.kiosk

import android.content.Context
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.bribetec.kiosk.stubs.AndroidKeyStoreStandIn
import com.bribetec.kiosk.stubs.StubBackend
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Operator jobs J24-J26, J30-J33, J35 and J42 against the stub backend. App() does not route to the operator screen
// yet, so each test draws OperatorScreen into MainActivity with the states the screen router hands it.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp-h4000dp")
@OptIn(ExperimentalTestApi::class)
class OperatorTest {
    companion object {
        private lateinit var stub: StubBackend
        const val BASE = "https://kiosk-api.fleet.example/staging"
        @JvmStatic @BeforeClass fun up() { stub = StubBackend().start() }
        @JvmStatic @AfterClass fun down() { stub.stop() }

        /** A device paired through the stub, by its token. */
        fun pairedDevice(): String = runBlocking {
            val p = KioskNetwork.json(BASE, "/pairings", "POST")
            stub.approvePairing(p.getString("pairingCode"))
            pairingRequest(BASE, "/pairings/${p.getString("pairingId")}", claimSecret = p.getString("pairingSecret")).getString("token")
        }
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>(effectContext = Dispatchers.Main)
    @Before fun keystore() = AndroidKeyStoreStandIn.install()
    @After fun noKeystore() = AndroidKeyStoreStandIn.uninstall()

    private fun <T> s(value: T) = mutableStateOf(value)

    /** The states of the screen router, as App() makes them for a paired device. */
    internal inner class Screen(val token: String = pairedDevice()) {
        val context: Context = compose.activity
        val prefs = context.getSharedPreferences("kiosk", Context.MODE_PRIVATE).also { it.edit().putString("base", BASE).commit(); DeviceCredentialStore(context).save(token) }
        val device = runBlocking { request(BASE, token, "/device") }
        val deviceState = DeviceConfigurationState(prefs, BASE)
        val connectivity = ConnectivityController(context) { request(BASE, token, "/device") }
        val cart = mutableStateListOf<CartLine>()
        val config = s(KioskConfig()); val screen = s("operator"); val checkoutId = s(""); val requestKey = s("")
        val pendingConfig = s<KioskConfig?>(null); val menu = s<JSONObject?>(null); val syncStatus = s(""); val maintenanceAction = s("")
        val deviceName = s(device.getString("name")); val orderPrefix = s(device.getString("orderPrefix")); val deviceSettingsStatus = s("")
        val customerSessionActive = s(false)

        fun show() = compose.activity.setContent {
            val scope = rememberCoroutineScope()
            Column(Modifier.fillMaxSize()) {
                OperatorScreen(
                    context, prefs, scope, CustomerAdmissionGate(), connectivity, SyncDiagnostics(prefs), DeviceCredentialStore(context), OperatorPinStore(prefs),
                    RuntimeProfiles(context), LocalPrinterController(context), deviceState, cart, config, screen, s(""), checkoutId, requestKey, s(false), s(""),
                    mutableIntStateOf(0), s(""), s(null), s(""), s(null), s(""), s(null), s(null), s(null), s(""), s(false), s(""), s(null), s(""), s(null), s(""), s(""),
                    s(""), customerSessionActive, pendingConfig, s(null), menu, s(null), s(emptyList()), s(emptyMap()), mutableIntStateOf(0), mutableIntStateOf(0),
                    s(StartupReadiness()), s(false), s(false), s(BASE), s(token), s(""), syncStatus, s(false), s(device.getString("id")), deviceName, orderPrefix,
                    s(false), deviceSettingsStatus, null, s(""), s(""), maintenanceAction,
                )
            }
        }
    }

    // Effects run on the main looper (as in the app), which Robolectric runs only when idled.
    private fun until(condition: () -> Boolean) = compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
    private fun waitFor(text: String) = try { until { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() } } catch (e: Throwable) { println(compose.onRoot().printToString()); throw e }
    private fun field(text: String) = compose.onNode(hasText(text) and hasSetTextAction())
    private fun open(page: String) = compose.onNodeWithText(page).performClick()

    @Test fun pagesOpenFromOverviewAndReturnToKiosk() {
        val screen = Screen().apply { show() }
        open("Maintenance"); waitFor("Restart Device")
        compose.onNodeWithText("Back to Operator Mode").performClick(); waitFor("Sync & Content")
        compose.onNodeWithText("Return to Kiosk").performClick()
        assertEquals("welcome", screen.screen.value)
    }

    @Test fun deviceSettingsAreSavedOnTheBackendAndATakenPrefixIsRefused() {
        val other = pairedDevice()
        runBlocking { request(BASE, other, "/device/settings", "POST", JSONObject().put("name", "Other").put("orderPrefix", "TAKEN")) }
        val screen = Screen().apply { show() }
        open("Devices"); waitFor("Save Device Settings")
        field("Front counter kiosk").performTextReplacement("Lobby kiosk")
        field("K").performTextReplacement("L2")
        compose.onNodeWithText("Save Device Settings").performClick(); waitFor("Device settings saved on backend.")
        assertEquals("Lobby kiosk", stub.devices[screen.token]!!.record.getString("name"))
        assertEquals("L2", screen.orderPrefix.value)
        field("L2").performTextReplacement("TAKEN")
        compose.onNodeWithText("Save Device Settings").performClick(); waitFor("That prefix is assigned")
        assertEquals("L2", stub.devices[screen.token]!!.record.getString("orderPrefix"))
    }

    @Test fun feeIsLoadedAndSaved() {
        val screen = Screen().apply { show() }
        open("Devices"); until { compose.onAllNodesWithText("0.00").fetchSemanticsNodes().isNotEmpty() }
        field("0.00").performTextReplacement("1.25")
        compose.onNodeWithText("Save fee").performClick(); waitFor("Fee saved")
        assertEquals(125, stub.devices[screen.token]!!.fee.getInt("amount"))
    }

    @Test fun selectedLocationIsConfirmedFromTheDevicesPage() {
        val screen = Screen().apply { show() }
        open("Devices"); waitFor("Station kiosk")
        compose.onNodeWithText("Station kiosk", substring = true).performClick()
        compose.onNodeWithText("Use Selected Location").performClick()
        until { stub.devices[screen.token]!!.deployment.getString("locationId") == "loc-station" }
        until { screen.deviceState.deployment.optString("locationName") == "Station kiosk" }
    }

    @Test fun maintenanceStoresTheActionAndCheckoutReturnsToAnOpenPayment() {
        val screen = Screen().apply { show() }
        open("Maintenance"); waitFor("Exit Kiosk Mode")
        compose.onNodeWithText("Exit Kiosk Mode").performClick()
        assertEquals("exit", screen.maintenanceAction.value)
        screen.requestKey.value = "key-1"
        compose.onNodeWithText("Checkout").performClick()
        assertEquals("payment", screen.screen.value)
    }

    @Test fun syncFromTheContentPageLoadsMenuAndConfig() {
        val screen = Screen().apply { show() }
        open("Sync & Content"); waitFor("Retry sync")
        compose.onNodeWithText("Sync").performClick()
        until { screen.menu.value != null && screen.config.value.raw().contains("customerUi") }
    }

    @Test fun typographyAndButtonColoursAreSavedAndStagedForTheNextSession() {
        val screen = Screen().apply { show() }
        open("Sync & Content"); waitFor("Save Typography")
        field("32").performTextReplacement("40")
        compose.onNodeWithText("Save Typography").performClick()
        until { screen.pendingConfig.value?.pageTitleSize() == 40 }
        field("#FF7A00").performTextReplacement("#112233")
        compose.onNodeWithText("Save").performClick(); waitFor("Saved on backend.")
        assertEquals("#112233", JSONObject(screen.pendingConfig.value!!.raw()).getJSONObject("theme").getString("buttonBackgroundColor"))
    }

    @Test fun titleColourAndAttractDurationAreSavedWhereTheCustomerScreensReadThem() {
        val screen = Screen().apply { show() }
        open("Sync & Content"); waitFor("Save title and image settings")
        field("#202020").performTextReplacement("#AA0000")
        field("12").performTextReplacement("30")
        compose.onNodeWithText("Save title and image settings").performClick()
        until { screen.pendingConfig.value?.imageDuration() == 30 }
        assertEquals("#AA0000", screen.pendingConfig.value!!.pageTitle().getString("color"))
    }
}
