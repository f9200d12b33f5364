/*
 * Drives the customer kiosk through MainActivity under Robolectric, against one StubBackend that
 * is started before the first test in the class and stopped after the last. Each UI test pairs its
 * own device over the network helpers, saves the returned token and the base address, and then
 * draws App() again so the app starts already paired. Small helpers chain the screen steps into
 * whole orders: begin, add, pay, phone and lemonadeToLoyalty. Payment is settled from the test
 * side: the test reads the checkout id the app writes to the "kiosk" preferences and tells the
 * stub to approve or decline it. The last test calls the review quote function directly, with no
 * screen drawn.
 */
package com.bribetec.kiosk

import android.content.Context
import android.hardware.usb.UsbManager
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.bribetec.kiosk.stubs.AndroidKeyStoreStandIn
import com.bribetec.kiosk.stubs.StubBackend
import com.bribetec.kiosk.stubs.StubDevice
import java.time.Duration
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

// Customer jobs J3-J4, J6-J21 through MainActivity (App() from a paired device) against the stub backend,
// then the CART_STALE reprice the review rests on.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp-h4000dp")
@OptIn(ExperimentalTestApi::class)
class CustomerFlowTest {
    /**
     * All tests in the class share one backend and its pairings, so every launch pairs a new
     * device instead of reusing one left by another test.
     */
    companion object {
        private lateinit var stub: StubBackend
        /**
         * This address is taken from OperatorTest, so both classes pair against the same base
         * address.
         */
        private const val BASE = OperatorTest.BASE
        @JvmStatic @BeforeClass fun up() { stub = StubBackend().start() }
        @JvmStatic @AfterClass fun down() { stub.stop() }
    }

    /**
     * Compose effects run on Dispatchers.Main here. Coroutines that the app starts from effects
     * therefore wait on the main looper, which the tests advance with shadowOf(...).idle and
     * idleFor.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>(effectContext = Dispatchers.Main)
    /**
     * AndroidKeyStoreStandIn is installed before each test and removed after it, so that
     * DeviceCredentialStore can save and read the token within that test.
     */
    @Before fun keystore() = AndroidKeyStoreStandIn.install()
    @After fun noKeystore() = AndroidKeyStoreStandIn.uninstall()
    /**
     * This is a getter rather than a stored property because compose.activity only exists once the
     * rule has launched the activity, which happens after the class is constructed.
     */
    private val prefs get() = compose.activity.getSharedPreferences("kiosk", Context.MODE_PRIVATE)

    /**
     * Runs the pairing handshake without the UI. It POSTs /pairings, has the stub approve the
     * returned code, then claims the pairing with its secret; the token comes from the claim
     * reply. runBlocking makes this synchronous for the calling test.
     */
    private fun pair(): String = runBlocking {
        val p = KioskNetwork.json(BASE, "/pairings", "POST")
        stub.approvePairing(p.getString("pairingCode"))
        pairingRequest(BASE, "/pairings/${p.getString("pairingId")}", claimSecret = p.getString("pairingSecret")).getString("token")
    }

    /** A device paired through the stub: App() is drawn anew so it starts from the saved token and base. */
    private fun launch(before: (StubDevice) -> Unit = {}) {
        // The hook receives the stub's record for the new token before App() is drawn. A test can
        // therefore change that device's deployment, as the startup checklist test does, before
        // the app first reads it.
        val token = pair().also { before(stub.devices.getValue(it)) }
        // commit writes at once rather than in the background as apply would, so the base address
        // is already stored when App() is drawn just after.
        prefs.edit().putString("base", BASE).commit()
        DeviceCredentialStore(compose.activity).save(token)
        compose.activity.setContent { App() }
    }

    /**
     * Matches by substring, so waitFor(" USD") or waitFor("Order ") succeeds on any text that
     * contains those characters.
     */
    private fun has(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /** Waits for a text; [tick] moves the main looper's clock on, for the app's delayed polls. */
    private fun waitFor(text: String, tick: Long = 0) = compose.waitUntil(20_000) { if (tick > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(tick)); has(text) }
    /**
     * Takes the first match because a substring can match several nodes, and a single-node lookup
     * would fail when there is more than one.
     */
    private fun click(text: String) { waitFor(text); compose.onAllNodesWithText(text, substring = true).onFirst().performClick() }
    /**
     * Waits for the tag to appear, then uses onNodeWithTag, which expects exactly one node with
     * that tag.
     */
    private fun tap(tag: String) { compose.waitUntil(20_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }; compose.onNodeWithTag(tag).performClick() }
    /**
     * Goes from the attract screen, through the dine-in choice, to the menu.
     */
    private fun begin() { waitFor("Tap to order"); tap("attract-tap-anywhere"); tap("dine-in-choice") }
    /**
     * Opens the product, picks each option by its label in the order given, then adds the line to
     * the cart.
     */
    private fun add(product: String, vararg options: String) { click(product); options.forEach(::click); click("Add to Cart") }
    /** Settles the checkout the app started and returns its id (read before the app's poll clears it). */
    private fun pay(approved: Boolean): String {
        // Waits for a USD total to show before asking to pay.
        waitFor(" USD")
        click("Continue to payment")
        // Continues only once the app has stored a non-blank checkoutId in the preferences.
        compose.waitUntil(20_000) { prefs.getString("checkoutId", "")!!.isNotBlank() }
        // While the checkout is open, the home button must be disabled; CustomerSessionTest checks
        // the same rule directly.
        compose.onNodeWithTag("customer-home").assertIsNotEnabled()
        return prefs.getString("checkoutId", "")!!.also { stub.settleCheckout(it, approved) }
    }

    /** One lemonade in the cart, paid once its quote ($4.28) is in: the loyalty screen follows. */
    private fun lemonadeToLoyalty() { begin(); click("Drinks"); add("Lemonade"); click("View Cart"); waitFor("$4.28"); click("Pay") }

    /** Enters a phone number on the loyalty screen and continues. */
    private fun phone(number: String) { waitFor("Phone number"); compose.onNode(hasSetTextAction()).performTextReplacement(number); compose.onNodeWithText("Continue").performClick() }

    /**
     * With maintenance set on the device, the startup checklist shows the lifecycle and
     * maintenance rows as not ready. After the flag is cleared and Retry / Refresh is pressed, the
     * attract screen follows.
     */
    @Test fun startupChecklistRetryThenWelcome() {
        var device: StubDevice? = null
        launch { device = it; it.deployment.put("maintenance", true) }
        waitFor("Lifecycle / controlled test — Not ready")
        waitFor("Maintenance OFF — Not ready")
        assertEquals(true, has("Kiosk startup"))
        // The app picks up the cleared flag after Retry / Refresh is clicked.
        device!!.deployment.put("maintenance", false)
        click("Retry / Refresh")
        waitFor("Tap to order")
    }

    /**
     * Any pendingCart entry makes a tap show "Checking connection" instead of starting a session,
     * even when the entry is an empty JSON object. Once the entry is removed, the same tap leads
     * to the dine-in choice and the menu.
     */
    @Test fun tapIsRefusedWhileACheckoutIsUnresolvedThenStartsTheSession() {
        launch()
        waitFor("Tap to order")
        prefs.edit().putString("pendingCart", "{}").commit()
        tap("attract-tap-anywhere")
        waitFor("Checking connection")
        prefs.edit().remove("pendingCart").commit()
        tap("attract-tap-anywhere")
        tap("dine-in-choice")
        waitFor("Drinks")
    }

    /**
     * Builds two lines: a milk tea with two options and a lemonade. The cart quote is $9.96. A
     * custom tip is then added: 150 is refused and 2.50 is accepted, so the total becomes 9.96 +
     * 2.50 = $12.46. After an approved payment, the test checks the order screen, the stars
     * message and the auto-print record.
     */
    @Test fun twoLinesLoyaltyCustomTipApprovedPaymentAndTicket() {
        launch()
        begin()
        click("Drinks")
        add("Milk tea", "Full", "Pearls")
        add("Lemonade")
        click("View Cart")
        waitFor("$9.96")
        click("Pay")
        phone("5550100")
        click("Continue without a reward")
        click("Enter tip")
        compose.onNode(hasSetTextAction()).performTextReplacement("150")
        // A tip of 150 leaves "Use custom tip" disabled, so the amount must be changed before the
        // tip can be applied.
        compose.onNodeWithText("Use custom tip").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextReplacement("2.50")
        click("Use custom tip")
        waitFor("$12.46 USD")
        val checkout = pay(true)
        // The 500 ms tick lets the app's delayed checkout poll see the settlement the stub
        // recorded.
        waitFor("Order ", tick = 500)
        waitFor("You earned 12 stars")
        val tickets = compose.activity.getSharedPreferences("customer_ticket_printer", Context.MODE_PRIVATE)
        compose.waitUntil(20_000) { tickets.contains("auto.$checkout") }
        // This test writes no printer settings, so the auto entry for this checkout reads
        // DISABLED. lastTicket still records this checkout's id.
        assertEquals("DISABLED" to checkout, tickets.getString("auto.$checkout", "") to JSONObject(tickets.getString("lastTicket", "{}")!!).getString("checkout"))
        // after the success time the kiosk is back on the attract screen
        waitFor("Tap to order", tick = 1_000)
    }

    // J13: an unknown phone joins the program; a member with enough stars redeems a reward the review then shows.
    @Test fun unknownPhoneJoinsAndAMemberRedeemsAReward() {
        // The number 555 0142 is not a member, so the app offers to join, and joining shows 0
        // stars. After going back, 5550199 is taken as a member with a Free topping reward.
        // Redeeming it shows −$0.75 and a review total of $3.46.
        launch()
        lemonadeToLoyalty()
        phone("555 0142")
        waitFor("Join our loyalty program?")
        compose.onNodeWithText("Join").performClick()
        waitFor("You have 0 stars")
        tap("customer-back")
        phone("5550199")
        click("Redeem: Free topping")
        click("None")
        waitFor("−$0.75")
        waitFor("$3.46 USD")
    }

    // J19: the paid checkout's pickup ticket goes once to the enabled USB printer.
    @Config(shadows = [PrinterTest.RecordingUsbConnection::class])
    @Test fun paidCheckoutPrintsItsPickupTicketOnceOnTheEnabledPrinter() {
        // Registers the printer from PrinterTest with USB permission already granted, so the app
        // can open it without asking.
        shadowOf(compose.activity.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(PrinterTest.printer(), true)
        val tickets = compose.activity.getSharedPreferences("customer_ticket_printer", Context.MODE_PRIVATE)
        // Enables printing over USB and stores the device key the app uses to find that printer.
        tickets.edit().putBoolean("enabled", true).putString("transport", "USB").putString("usb", "1208:3589:SN1").commit()
        // The recorded bytes are shared across tests, so they are cleared first; the count checks
        // below then see only this checkout's output.
        PrinterTest.RecordingUsbConnection.sent.reset()
        launch()
        lemonadeToLoyalty()
        click("Continue without an account")
        click("None")
        val checkout = pay(true)
        waitFor("Order ", tick = 500)
        // the printer's work comes back on the main looper
        compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); tickets.getString("auto.$checkout", "") !in setOf("", "ATTEMPTED") }
        assertEquals("SENT", tickets.getString("auto.$checkout", ""))
        val printed = String(PrinterTest.RecordingUsbConnection.sent.toByteArray(), Charsets.US_ASCII)
        val number = JSONObject(tickets.getString("lastTicket", "{}")!!).getString("number")
        // "Keep this ticket" and the ticket number must each appear exactly once in the bytes
        // sent, which shows the ticket was printed once and not repeated.
        assertEquals(1 to 1, Regex("Keep this ticket").findAll(printed).count() to Regex(number).findAll(printed).count())
    }

    /**
     * First goes back from the cart and reopens it, showing that the cart survives the back step.
     * A declined payment then leads to "Payment was not completed", and "Back to cart" returns
     * there. Home followed by Start Over ends at the attract screen.
     */
    @Test fun declinedPaymentFailsBackToCartThenHomeStartsOver() {
        launch()
        begin()
        click("Drinks")
        add("Lemonade")
        click("View Cart")
        tap("customer-back")
        click("View Cart")
        waitFor("$4.28")
        click("Pay")
        click("Continue without an account")
        click("None")
        pay(false)
        // The tick lets the app's poll pick up the declined settlement.
        waitFor("Payment was not completed", tick = 500)
        click("Back to cart")
        waitFor("Your Cart")
        tap("customer-home")
        click("Start Over")
        waitFor("Tap to order")
    }

    /**
     * A touch restarts the idle timer. The menu is still shown 120 s after the touch on "Choose a
     * category", and the attract screen is back within another 61 s.
     */
    @Test fun idleCustomerSessionResetsToWelcomeATouchPostponesIt() {
        launch()
        begin()
        waitFor("Drinks")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120))
        compose.onNodeWithText("Choose a category").performClick()
        // Lets the touch be processed before the clock moves on; otherwise the timer could run out
        // before the touch is handled.
        compose.waitForIdle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120))
        assertEquals(true, has("Drinks"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        waitFor("Tap to order")
    }

    /**
     * The cart line is priced at 999 with quantity 2. The quote reprices it from the stub's menu
     * to 450, giving a subtotal of 450 × 2 = 900, and leaves one notice in message for the review
     * screen.
     */
    @Test fun staleCartIsRepricedOnceFromTheMenu() = runBlocking {
        val cart = mutableStateListOf(CartLine("item-tea", "var-tea-regular", "Milk tea", 999, listOf(), listOf(), 2))
        val message = mutableStateOf("")
        val quote = authoritativeReviewQuote(cart, prefs, mutableStateOf(BASE), mutableStateOf(pair()), mutableStateOf("TO_GO"), mutableStateOf(null), mutableStateOf(""),
            mutableStateOf(""), mutableStateOf(null), mutableStateOf(null), mutableStateOf(null), message)
        assertEquals(450 to 900, cart[0].price to quote.getInt("subtotal"))
        assertEquals("Prices were updated. Please review the confirmed total before paying.", message.value)
    }
}
