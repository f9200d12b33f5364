/*
 * Drives MainActivity under Robolectric and the Compose test rule against one StubBackend that
 * every test in the class shares; it is started before the class and stopped after it. Most tests
 * call operator(), which pairs a fresh device through the stub, stores its base, credential and
 * PIN, launches the activity and unlocks Operator Mode, and then work on one page. Each UI action
 * is checked where its result lands: the stub's device record, fee, deployment or config, or what
 * RuntimeProfiles reports. The key-store replacement is installed before each test and removed
 * after it, so credentials can be stored in the JVM.
 */
package com.bribetec.kiosk

import android.content.Context
import android.os.Looper
import java.time.Duration
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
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
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Operator jobs J22-J26, J30-J33, J35, J40, J42 and J43 through MainActivity against the stub backend: a paired device
// starts on the startup checks, the operator opens Operator Mode with the PIN and works on its pages.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp-h4000dp")
@OptIn(ExperimentalTestApi::class)
class OperatorTest : UiSteps {
    companion object {
        /**
         * Set in up() before any test runs; reading it before then throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var stub: StubBackend
        /**
         * The legacy backend base that devices are paired against and that is stored as the "base"
         * preference; PlatformCheckoutTest reuses it to pair its legacy kiosk.
         */
        const val BASE = "https://kiosk-api.fleet.example/staging"
        @JvmStatic @BeforeClass fun up() { stub = StubBackend().start() }
        @JvmStatic @AfterClass fun down() { stub.stop() }

        /** A device paired through the stub, by its token. */
        fun pairedDevice(): String = runBlocking {
            // The response carries the pairingCode, pairingId and pairingSecret that the next two
            // steps use.
            val p = KioskNetwork.json(BASE, "/pairings", "POST")
            // The stub approves the code before the claim, so the claim that follows can read a
            // token.
            stub.approvePairing(p.getString("pairingCode"))
            pairingRequest(BASE, "/pairings/${p.getString("pairingId")}", claimSecret = p.getString("pairingSecret")).getString("token")
        }
    }

    /**
     * The rule is empty because ActivityScenario launches the activity. Compose effects are sent
     * to Dispatchers.Main so they run on the main looper, as in the app.
     */
    @get:Rule override val compose = createEmptyComposeRule(effectContext = Dispatchers.Main)
    @Before fun keystore() = AndroidKeyStoreStandIn.install()
    @After fun noKeystore() = AndroidKeyStoreStandIn.uninstall()

    /** A paired device whose operator PIN is set, launched and taken from the startup screen to Operator Mode. */
    private fun operator(token: String = pairedDevice()): String {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The same preferences file that the app and the other tests read "base", "checkoutId" and
        // "pairingCode" from.
        val prefs = context.getSharedPreferences("kiosk", Context.MODE_PRIVATE)
        // commit() writes synchronously, so the base, credential and PIN are on disk before the
        // activity starts. pin() with no argument enters this PIN, which the changed-PIN test
        // relies on when the old PIN is refused.
        prefs.edit().putString("base", BASE).commit(); DeviceCredentialStore(context).save(token); OperatorPinStore(prefs).save("246810")
        ActivityScenario.launch(MainActivity::class.java)
        // The long press brings up the PIN prompt, and the correct PIN leads to the Operator Mode
        // overview.
        longPress(); pin(); waitFor("Operator Mode")
        return token
    }

    // Effects run on the main looper (as in the app), which Robolectric runs only when idled.
    private fun field(text: String) = compose.onNode(hasText(text) and hasSetTextAction())
    private fun open(page: String) = compose.onNodeWithText(page).performClick()

    /**
     * Goes into a page, back to the overview (recognised by its "Sync & Content" tile), then out
     * to the kiosk startup screen.
     */
    @Test fun pagesOpenFromOverviewAndReturnToKiosk() {
        operator()
        open("Maintenance"); waitFor("Restart Device")
        compose.onNodeWithText("Back to Operator Mode").performClick(); waitFor("Sync & Content")
        compose.onNodeWithText("Return to Kiosk").performClick(); waitFor("Kiosk startup")
    }

    @Test fun deviceSettingsAreSavedOnTheBackendAndATakenPrefixIsRefused() {
        // A second device that holds the prefix TAKEN, so that saving this device with that prefix
        // is refused.
        val other = pairedDevice()
        // Posted straight to the backend with the other device's token, bypassing the UI.
        runBlocking { request(BASE, other, "/device/settings", "POST", JSONObject().put("name", "Other").put("orderPrefix", "TAKEN")) }
        val token = operator()
        // the page's own connection check reads the device record too: its locations show once that check is done
        open("Devices"); waitFor("Station kiosk")
        // The name and prefix fields are found by the values they show when the page loads.
        field("Front counter kiosk").performTextReplacement("Lobby kiosk")
        field("K").performTextReplacement("L2")
        compose.onNodeWithText("Save Device Settings").performClick(); waitFor("Device settings saved on backend.")
        // The stub keeps the record per token, so this reads what the save sent for the device
        // under test.
        assertEquals("Lobby kiosk", stub.devices[token]!!.record.getString("name"))
        field("L2").performTextReplacement("TAKEN")
        // The second save asks for the other device's prefix.
        compose.onNodeWithText("Save Device Settings").performClick(); waitFor("That prefix is assigned")
        // The refused save leaves the prefix from the first save unchanged.
        assertEquals("L2", stub.devices[token]!!.record.getString("orderPrefix"))
    }

    @Test fun feeIsLoadedAndSaved() {
        val token = operator()
        // Waits until the fee has loaded, which shows as a field reading 0.00.
        open("Devices"); until { compose.onAllNodesWithText("0.00").fetchSemanticsNodes().isNotEmpty() }
        field("0.00").performTextReplacement("1.25")
        compose.onNodeWithText("Save fee").performClick(); waitFor("Fee saved")
        // Typing 1.25 is stored as the integer amount 125, two decimal places moved into the
        // integer.
        assertEquals(125, stub.devices[token]!!.fee.getInt("amount"))
    }

    @Test fun selectedLocationIsConfirmedFromTheDevicesPage() {
        val token = operator()
        open("Devices"); waitFor("Station kiosk")
        // The location entries carry more than the name, hence the substring match; the first
        // match is clicked.
        compose.onAllNodesWithText("Station kiosk", substring = true)[0].performClick()
        compose.onNodeWithText("Use Selected Location").performClick()
        // Waits on the stub's deployment first and then on the UI confirmation, so both the
        // backend write and the page refresh are checked.
        until { stub.devices[token]!!.deployment.getString("locationId") == "loc-station" }
        waitFor("Location: Station kiosk")
    }

    @Test fun maintenanceAsksBeforeLeavingKioskMode() {
        operator()
        open("Maintenance"); waitFor("Exit Kiosk Mode")
        compose.onNodeWithText("Exit Kiosk Mode").performClick(); waitFor("Exit kiosk mode?")
        compose.onNodeWithText("Cancel").performClick()
        // Cancel must close the dialog, so the test waits until its text is gone.
        until { compose.onAllNodesWithText("Exit kiosk mode?").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun syncFromTheContentPageRunsAgainstTheBackend() {
        operator()
        // "Retry sync" shows that the page has loaded before Sync is clicked.
        open("Sync & Content"); waitFor("Retry sync")
        compose.onNodeWithText("Sync").performClick(); waitFor("Sync Now")
    }

    @Test fun typographyAndButtonColoursAreSavedOnTheBackend() {
        val token = operator()
        open("Sync & Content"); waitFor("Save Typography")
        // The fields are found by their loaded values, 32 for the title size and #C83C28 for the
        // button colour.
        field("32").performTextReplacement("40")
        compose.onNodeWithText("Save Typography").performClick(); waitFor("Saved. Applies to the next customer session.")
        field("#C83C28").performTextReplacement("#112233")
        // The exact text "Save" matches only the colour's button, not "Save Typography".
        compose.onNodeWithText("Save").performClick(); waitFor("Saved on backend.")
        // Reads the config back from the backend, so the check is on what customers would be
        // served.
        val config = runBlocking { request(BASE, token, "/config") }
        assertEquals(40, KioskConfig(config).pageTitleSize())
        assertEquals("#112233", config.getJSONObject("theme").getString("buttonBackgroundColor"))
    }

    @Test fun titleColourAndAttractDurationAreSavedWhereTheCustomerScreensReadThem() {
        val token = operator()
        open("Sync & Content"); waitFor("Save title and image settings")
        field("#202020").performTextReplacement("#AA0000")
        field("12").performTextReplacement("30")
        // Opens the font menu and picks Stub Sans, a font the stub offers.
        compose.onNodeWithText("Font: Dusha ▾").performClick(); waitFor("Stub Sans"); compose.onNodeWithText("Stub Sans").performClick()
        compose.onNodeWithText("Save title and image settings").performClick(); waitFor("Saved. Customers will see")
        val config = KioskConfig(runBlocking { request(BASE, token, "/config") })
        assertEquals(30, config.imageDuration())
        assertEquals("#AA0000", config.pageTitle().getString("color"))
        // the sync downloads the chosen font; then the next customer's page titles take the saved colour and font (issue 10)
        compose.onNodeWithText("Sync").performClick(); waitFor("Sync Now")
        compose.onNodeWithText("Return to Kiosk").performClick()
        // Waits for the attract screen's tap target, which appears once the kiosk has returned
        // from Operator Mode.
        until { compose.onAllNodesWithTag("attract-tap-anywhere").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("attract-tap-anywhere").performClick(); waitFor("How will you enjoy your order?")
        val layout = mutableListOf<TextLayoutResult>()
        // The GetTextLayoutResult action fills the list with the layout of the page title as
        // drawn.
        compose.onNodeWithText("How will you enjoy your order?").performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layout) }
        // #AA0000 saved earlier becomes the opaque Color 0xFFAA0000 on the customer's title.
        assertEquals(Color(0xFFAA0000), layout.single().layoutInput.style.color)
        // Checks only that the bundled font is no longer used; it does not name the font now in
        // use.
        assertNotEquals(FontFamily(Font(R.font.dusha_v5)), layout.single().layoutInput.style.fontFamily)
    }

    @Test fun enrollmentPackageMovesTheKioskToThePlatformAfterReview() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        operator()
        // Carries out the platform activation flow in the UI, which leaves the kiosk on the
        // platform runtime.
        activatePlatform()
        until { RuntimeProfiles.kind(context) == "PLATFORM" }
        // After activation, the profile's origin is the platform's origin, the same one
        // PlatformCheckoutTest calls.
        assertEquals("https://api.vendor.example", RuntimeProfiles(context).origin())
        // The legacy profile is kept, which makes the later rollback possible.
        assertTrue(RuntimeProfiles(context).diagnostics().getBoolean("retainedLegacy"))
        // J39: the platform kiosk starts on its checks; rolled back from there, "Resume platform traffic" prepares the
        // retained profile through its review, whose stages Migration Diagnostics shows
        click("Operator Control — available after startup"); pin(); click("Maintenance")
        // The rollback asks for the PIN again before it switches the profile.
        click("Rollback to legacy profile"); pin()
        until { RuntimeProfiles.kind(context) == "LEGACY" }
        // The kiosk is legacy again, so Operator Mode is reopened with the long press.
        longPress(); pin(); click("Maintenance")
        click("Resume platform traffic"); pin(); waitFor("Target merchant: Corner Kiosk")
        // Diagnostics shows the retained profile's stage once the resume has prepared it.
        click("Back to Operator Mode"); click("Diagnostics"); waitFor("Stage: RETAINED_REVIEW_READY")
        click("Show review events"); waitFor("RETAINED_REVIEW_PRODUCT_MEDIA PASS")
    }

    @Test fun diagnosticsPageShowsConnectivityAndTheRuntimeProfile() {
        operator()
        // A new operator device starts on the legacy profile.
        open("Diagnostics"); waitFor("Migration Diagnostics"); waitFor("Active profile: LEGACY")
        // J40: "Check now" probes the network, the internet and the backend
        compose.onNodeWithText("Check now").performClick(); waitFor("Internet — Available")
    }

    // J43: back to setup from the operator page
    @Test fun backToSetupShowsTheSetupScreen() {
        operator()
        open("Sync & Content"); waitFor("Back to setup")
        // The setup screen is recognised by its credential-rotation action.
        compose.onNodeWithText("Back to setup").performClick(); waitFor("Rotate device credential")
    }

    // J23: the PIN changed on the operator page (new PIN, then its confirmation) replaces the old one
    @Test fun changedPinRefusesTheOldOneAndOpensOperatorMode() {
        operator()
        open("Sync & Content"); waitFor("Change kiosk PIN")
        compose.onNodeWithText("Change kiosk PIN").performClick()
        // The new PIN must be entered twice, the second time as its confirmation.
        waitFor("New PIN"); pin("13579024"); waitFor("Confirm New PIN"); pin("13579024")
        waitFor("Operator PIN changed successfully.")
        compose.onNodeWithText("Return to Kiosk").performClick()
        // The default pin() enters the old PIN, which is now refused; the new one opens Operator
        // Mode.
        longPress(); pin(); waitFor("Incorrect PIN")
        pin("13579024"); waitFor("Operator Mode")
    }

    // J22: with no PIN configured the first one is set on the setup screen; once paired, it opens Operator Mode
    @Test fun firstPinIsSetOnTheSetupScreen() {
        // No credential and no PIN are stored here, only the base, so the app opens on setup and
        // asks for a first PIN.
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("kiosk", Context.MODE_PRIVATE)
        prefs.edit().putString("base", BASE).commit()
        ActivityScenario.launch(MainActivity::class.java)
        waitFor("New PIN"); pin("13579024"); waitFor("Confirm New PIN"); pin("13579024")
        // The Login text disappears once the first PIN is accepted.
        until { compose.onAllNodesWithText("Login").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Request pairing code").performClick(); waitFor("Waiting for approval")
        // The app stored the pairing code in preferences, and the stub approves that code.
        stub.approvePairing(prefs.getString("pairingCode", "")!!)
        // the pairing poll waits 3 s between its requests
        compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); compose.onAllNodesWithTag("attract-tap-anywhere").fetchSemanticsNodes().isNotEmpty() }
        // The first PIN set on setup now opens Operator Mode.
        longPress(); pin("13579024"); waitFor("Operator Mode")
    }
}
