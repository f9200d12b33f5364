/*
 * Tests checkout on the platform runtime in two ways: by calling the checkout functions directly
 * with Compose state holders, and through MainActivity, both from the attract screen and from a
 * cart saved before a restart. Each test gets its own StubBackend, started and stopped around it,
 * because the stub accepts the kiosk's enrollment code only once. armedKiosk enrolls the kiosk,
 * fetches its config, pairs and assigns a terminal and arms the controlled test through operator
 * calls, then hands back the credential and config. A payment ends only when the test settles the
 * checkout on the stub, after which polling or the running app shows the success screen.
 */
package com.bribetec.kiosk

import android.content.Context
import android.os.Looper
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.bribetec.kiosk.stubs.AndroidKeyStoreStandIn
import com.bribetec.kiosk.stubs.StubBackend
import kotlinx.coroutines.Dispatchers
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// J47: on the platform runtime the checkout's payment and its state go through the platform contract
// (order-quote, payment, payment-status) against the stub, until the card terminal's stand-in approves it.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp-h4000dp")
@OptIn(ExperimentalTestApi::class)
class PlatformCheckoutTest : UiSteps {
    // a stub for each test: the kiosk's enrollment code is good once
    private val stub = StubBackend()
    @get:Rule override val compose = createEmptyComposeRule(effectContext = Dispatchers.Main)
    /**
     * The key store is installed before the stub starts, and both are undone after each test.
     */
    @Before fun up() { AndroidKeyStoreStandIn.install(); stub.start() }
    @After fun down() { AndroidKeyStoreStandIn.uninstall(); stub.stop() }

    /**
     * The kiosk id the stub accepts platform payments for; PlatformRulesTest uses the same id.
     */
    private val kiosk = "5d0c6a1e-2b3f-4c7d-9e8a-1f2b3c4d5e6f"
    /**
     * The platform origin that every call in this class goes to.
     */
    private val origin = "https://api.vendor.example"

    /** The stub's kiosk, its payments accepted, enrolled, its terminal assigned and its controlled test armed: its credential and config. */
    private suspend fun armedKiosk(): Pair<String, JSONObject> {
        // Payments are enabled on the stub before the kiosk is enrolled.
        stub.acceptPlatformPayments(kiosk)
        // The enrollment code goes in the X-Device-Enrollment header, and the returned
        // deviceCredential is the bearer token for all later calls.
        val credential = KioskNetwork.json(origin, "/v1/device/kiosks/$kiosk/enroll", "POST", headers = mapOf("X-Device-Enrollment" to "stubEnrollmentCode-0123456789_abcdefghijklm")).getString("deviceCredential")
        val auth = mapOf("Authorization" to "Bearer $credential")
        val config = KioskNetwork.json(origin, "/v1/device/kiosks/$kiosk/config", "POST", headers = auth)
        // The binding is copied field by field from the config (device, organization, location,
        // provider location) with the production environment. Every operator call sends it.
        val binding = JSONObject().put("deviceId", config.getString("deviceId")).put("organizationId", config.getJSONObject("organization").getString("id"))
            .put("locationId", config.getJSONObject("location").getString("id")).put("providerLocationId", config.getJSONObject("provider").getString("locationId")).put("environment", "production")
        // A local helper that posts one operator operation with the binding and confirm set to
        // true, then copies each extra pair into the body.
        suspend fun operator(operation: String, vararg fields: Pair<String, Any>) =
            KioskNetwork.json(origin, "/v1/device/kiosks/$kiosk/operator", "POST", JSONObject().put("operation", operation).put("binding", binding).put("confirm", true).apply { fields.forEach { (k, v) -> put(k, v) } }, auth)
        // A fresh requestKey for each run and an empty expectedTerminalId. The response gives the
        // code the stub then approves on the terminal's side.
        val pairing = operator("pair", "requestKey" to UUID.randomUUID().toString(), "expectedTerminalId" to "")
        stub.approveTerminalPairing(pairing.getString("code"))
        // Assigns the terminal by the pairingId that the pair call returned.
        operator("assign", "pairingId" to pairing.getString("pairingId"))
        // Each lifecycle call names the revision it expects: 1 for the first call, which leaves
        // the test disarmed, and 2 for the second, which arms it.
        operator("lifecycle", "expectedRevision" to 1L, "testArmed" to false)
        operator("lifecycle", "expectedRevision" to 2L, "testArmed" to true)
        return credential to config
    }

    @Test fun quotedPaymentIsPolledThroughThePlatformUntilApproved() = runBlocking {
        val (credential, config) = armedKiosk()
        // Gives the platform transport this config before the checkout functions use it.
        PlatformRuntimeTransport.setConfig(config)
        val context = ApplicationProvider.getApplicationContext<Context>()
        val prefs = context.getSharedPreferences("kiosk", Context.MODE_PRIVATE)
        // One lemonade line at 395, quantity 1, in a snapshot-state list as the checkout code
        // takes it.
        val cart = mutableStateListOf(CartLine("item-lemonade", "var-lemonade", "Lemonade", 395, listOf(), listOf(), 1))
        val selection = nativeQuoteInput(UUID.randomUUID().toString(), UUID.randomUUID().toString(), config, cart, "TO_GO")
        // The platform quote, with the selection it was made for attached, since checkoutSubmit
        // receives both in one object.
        val quote = mutableStateOf<JSONObject?>(nativeFinancialDispatch(config, credential, "order-quote", selection).put("selection", selection))
        // The base and token states point the checkout at the platform origin with the kiosk
        // credential.
        val (base, token) = mutableStateOf(origin) to mutableStateOf(credential)
        // Four separate String states, destructured into checkoutId, screen, status and error.
        val (checkoutId, screen, status, error) = List(4) { mutableStateOf("") }
        checkoutSubmit(prefs, mutableStateOf(UUID.randomUUID().toString()), cart, mutableStateOf("TO_GO"), mutableStateOf(null), mutableStateOf(""), mutableStateOf(""), quote,
            checkoutId, screen, mutableStateOf(""), base, token, status, error)
        // The quoted total of 428 is above the 395 line price, so the total comes from the
        // platform quote rather than the cart, and the payment starts PENDING.
        assertEquals("PENDING" to 428, status.value to quote.value!!.getInt("total"))
        val orderNumber = mutableStateOf("")
        suspend fun poll() = pollCheckout(prefs, DeviceConfigurationState(prefs, origin), LocalPrinterController(context), cart, base, token, checkoutId, status, orderNumber,
            mutableStateOf("Kiosk"), mutableStateOf(null), mutableStateOf(""), screen, error)
        // The first poll comes before settlement, so the screen stays on payment.
        poll()
        assertEquals("payment", screen.value)
        // Approves the checkout on the stub, as the card terminal would.
        stub.settleCheckout(checkoutId.value, true)
        poll()
        // The next poll moves to the success screen with a non-blank order number.
        assertEquals("success" to true, screen.value to orderNumber.value.isNotBlank())
    }

    // J47 from the attract screen: a legacy kiosk enrolled and activated on the migration page, its terminal assigned and
    // its controlled test armed on the devices page, serves a customer the platform quotes and the terminal approves.
    @Test fun activatedPlatformKioskServesACustomerFromTheAttractScreen() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val prefs = context.getSharedPreferences("kiosk", Context.MODE_PRIVATE)
        // Platform payments are accepted and the app is given a signature before anything runs.
        stub.acceptPlatformPayments(kiosk); PlatformTest.signApp(context)
        // Pairs the legacy device against this test's stub through the same three requests as
        // OperatorTest.pairedDevice, and stores its token.
        runBlocking {
            val p = KioskNetwork.json(OperatorTest.BASE, "/pairings", "POST")
            stub.approvePairing(p.getString("pairingCode"))
            DeviceCredentialStore(context).save(pairingRequest(OperatorTest.BASE, "/pairings/${p.getString("pairingId")}", claimSecret = p.getString("pairingSecret")).getString("token"))
        }
        OperatorPinStore(prefs).save("246810")
        ActivityScenario.launch(MainActivity::class.java)
        // Opens Operator Mode with the default PIN and activates the platform runtime.
        longPress(); pin(); activatePlatform()
        // the platform kiosk starts on its checks: no terminal yet
        waitFor("Terminal assignment — Not ready"); click("Operator Control — available after startup"); pin(); click("Devices")
        // The terminal pairing code is approved on the stub from inside the staging flow, and
        // arming the test needs the operator's authorization.
        stageTerminal { stub.approveTerminalPairing(it) }; authorize("Arm controlled browse test"); waitFor("Controlled test: Armed")
        click("Back to Operator Mode"); click("Sync & Content"); click("Sync")
        // The sync has finished once "Retry sync" is enabled again.
        until { compose.onAllNodes(hasText("Retry sync") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // a heartbeat after the sync leaves the kiosk's config current
        val beat = stub.platformTelemetry(kiosk)?.getLong("sequence") ?: 0L
        // Reads 0 when the stub has no telemetry yet. Idling 61 s of the main looper lets the next
        // heartbeat fire, and its sequence must rise above the one read before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); until { (stub.platformTelemetry(kiosk)?.getLong("sequence") ?: 0L) > beat }
        click("Return to Kiosk")
        // a customer orders two lines; the review shows the platform's quote
        until { compose.onAllNodesWithTag("attract-tap-anywhere").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("attract-tap-anywhere").performClick(); until { compose.onAllNodesWithTag("dine-in-choice").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("dine-in-choice").performClick(); click("Drinks")
        // Two lines: milk tea with its Full and Pearls options, then lemonade. Each line ends with
        // Add to Cart.
        listOf(listOf("Milk tea", "Full", "Pearls"), listOf("Lemonade")).forEach { line -> line.forEach { click(it) }; click("Add to Cart", true) }
        // The review shows the platform's quoted total before payment.
        click("View Cart", true); click("Pay on card terminal"); click("None"); waitFor("$9.96")
        click("Continue to payment")
        // The app saves the checkoutId once the payment is created; that id is what the stub
        // settles.
        until { prefs.getString("checkoutId", "")!!.isNotBlank() }
        stub.settleCheckout(prefs.getString("checkoutId", "")!!, true)
        waitFor("Order ")
        val tickets = context.getSharedPreferences("customer_ticket_printer", Context.MODE_PRIVATE)
        // The customer ticket printer's preferences gain lastTicket once the order's ticket is
        // printed.
        until { tickets.contains("lastTicket") }
        assertEquals("Main Street platform kiosk", JSONObject(tickets.getString("lastTicket", "{}")!!).getString("device"))
    }

    // Through MainActivity: a kiosk activated on the platform that saved its quoted payment and stopped before sending
    // it starts on the payment screen, sends the payment by its request id and reads its status until it is approved.
    @Test fun savedPaymentIsSentAndPolledThroughThePlatformAfterARestart() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val prefs = context.getSharedPreferences("kiosk", Context.MODE_PRIVATE)
        runBlocking {
            val (credential, config) = armedKiosk()
            OperatorPinStore(prefs).save("246810")
            // Saves and prepares the candidate, then activates it with the PIN, confirmation,
            // organization, location and environment, so the app starts on the platform.
            RuntimeProfiles(context).apply { saveCandidate(kiosk, credential); prepared(config) }
                .activate("246810", true, "0a1b2c3d-4e5f-4a6b-8c7d-8e9f0a1b2c3d", "1b2c3d4e-5f6a-4b7c-9d8e-9f0a1b2c3d4e", "production")
            val cart = listOf(CartLine("item-lemonade", "var-lemonade", "Lemonade", 395, listOf(), listOf(), 1))
            val selection = nativeQuoteInput(UUID.randomUUID().toString(), UUID.randomUUID().toString(), config, cart, "TO_GO")
            val key = UUID.randomUUID().toString()
            // The saved cart holds the payment input built from the quote's id and a request key.
            // The same key goes into the state the cart is stored with, so the payment can be sent
            // by that request id after the restart.
            storeCart(prefs, nativePaymentInput(nativeFinancialDispatch(config, credential, "order-quote", selection).getString("quoteId"), key, selection), mutableStateOf(key))
        }
        // At start the app finds the saved cart, sends the payment and writes its checkoutId.
        ActivityScenario.launch(MainActivity::class.java)
        until { prefs.getString("checkoutId", "")!!.isNotBlank() }
        stub.settleCheckout(prefs.getString("checkoutId", "")!!, true)
        waitFor("Order ")
    }
}
