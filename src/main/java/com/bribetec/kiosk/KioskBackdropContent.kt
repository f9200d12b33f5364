/*
 * Renders the kiosk's working screens from shared Compose state: each composition reads
 * screen.value and draws the matching screen, with the customer header above it only when
 * customerScreen is set. The class owns no state of its own; every field is a state holder or
 * service passed in, and callbacks change the display only by writing to those holders, mostly
 * screen.value. Navigation helpers such as goCustomerBack and goCustomerHome get the full set of
 * customer state so they can clear it. Pairing, loyalty lookup and checkout submission run as
 * coroutines in the given scope, and they report back by writing to the same state. A pointer
 * modifier on the root column stamps lastActivity on every touch.
 */
package com.bribetec.kiosk

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The screen router for everything but the attract screen: startup checks, the operator screen and
 * each customer screen, with the customer header (Back, Home, operator long-press) above them.
 */
internal class KioskBackdropContent(
    private val lastActivity: MutableLongState,
    private val customerScreen: Boolean,
    private val prefs: SharedPreferences,
    private val admissionGate: CustomerAdmissionGate,
    private val connectivity: ConnectivityController,
    private val scope: CoroutineScope,
    private val syncDiagnostics: SyncDiagnostics,
    private val context: Context,
    private val credentialStore: DeviceCredentialStore,
    private val operatorPinStore: OperatorPinStore,
    private val runtimeProfiles: RuntimeProfiles,
    private val cart: SnapshotStateList<CartLine>,
    private val localPrinter: LocalPrinterController,
    private val config: MutableState<KioskConfig>,
    private val screen: MutableState<String>,
    private val dining: MutableState<String>,
    private val checkoutId: MutableState<String>,
    private val requestKey: MutableState<String>,
    private val admissionRequested: MutableState<Boolean>,
    private val admissionStatus: MutableState<String>,
    private val customerEpoch: MutableIntState,
    private val phone: MutableState<String>,
    private val loyaltyProgram: MutableState<JSONObject?>,
    private val loyaltyContext: MutableState<String>,
    private val rewards: MutableState<JSONObject?>,
    private val rewardTier: MutableState<String>,
    private val tipChoice: MutableState<JSONObject?>,
    private val finalQuote: MutableState<JSONObject?>,
    private val loyaltyOutcome: MutableState<JSONObject?>,
    private val checkoutMessage: MutableState<String>,
    private val loyaltyBusy: MutableState<Boolean>,
    private val enrollmentKey: MutableState<String>,
    private val selected: MutableState<JSONObject?>,
    private val category: MutableState<String>,
    private val quote: MutableState<JSONObject?>,
    private val orderNumber: MutableState<String>,
    private val status: MutableState<String>,
    private val error: MutableState<String>,
    private val customerSessionActive: MutableState<Boolean>,
    private val pendingConfig: MutableState<KioskConfig?>,
    private val pendingMenu: MutableState<JSONObject?>,
    private val menu: MutableState<JSONObject?>,
    private val pendingUi: MutableState<MediaSyncResult?>,
    private val media: MutableState<List<MediaEntry>>,
    private val customerAssets: MutableState<Map<String, File>>,
    private val idleHealthRetry: MutableIntState,
    private val preflightRetry: MutableIntState,
    private val cartOrigin: MutableState<String>,
    private val confirmStartOver: MutableState<Boolean>,
    private val pin: MutableState<String>,
    private val admin: MutableState<Boolean>,
    private val startup: MutableState<StartupReadiness>,
    private val syncBusy: MutableState<Boolean>,
    private val startupLoading: MutableState<Boolean>,
    private val base: MutableState<String>,
    private val token: MutableState<String>,
    private val appearanceStatus: MutableState<String>,
    private val syncStatus: MutableState<String>,
    private val changePin: MutableState<Boolean>,
    private val runtimeMigrating: MutableState<Boolean>,
    private val newPin: MutableState<String>,
    private val pairingId: MutableState<String>,
    private val pairingCode: MutableState<String>,
    private val pairingSecret: MutableState<String>,
    private val detailedPreflight: MutableState<Boolean>,
    private val previewFinished: MutableState<Boolean>,
    private val quoteRetry: MutableIntState,
    private val reviewRetry: MutableIntState,
    private val deviceState: DeviceConfigurationState,
    private val deviceId: MutableState<String>,
    private val deviceName: MutableState<String>,
    private val orderPrefix: MutableState<String>,
    private val deviceSettingsBusy: MutableState<Boolean>,
    private val deviceSettingsStatus: MutableState<String>,
    private val deployment: JSONObject?,
    private val runtimeStatus: MutableState<String>,
    private val pinStatus: MutableState<String>,
    private val maintenanceAction: MutableState<String>,
) {
    // Recomposes whenever a state it reads changes, so a callback that assigns screen.value swaps
    // the whole screen body on the next frame.
    @Composable
    operator fun invoke() {
        // Recomputed on each composition from screen, checkoutId and requestKey. For example, on
        // "review" with a request key already made, this is true because "review" is neither
        // "success" nor "failed". Back and Home are then drawn disabled, and both helpers also
        // recheck the lock themselves.
        val locked = kioskNavigationLocked(prefs, screen, checkoutId, requestKey)
        // Shared by the header's operator action and the preflight screen. It blanks any PIN left
        // from an earlier entry before raising the admin flag.
        val openOperator = { pin.value = ""; admin.value = true }
        // Every touch on a screen restamps the activity clock the idle reset waits on.
        val touched = Modifier.pointerInput(Unit) { awaitPointerEventScope { while (true) { awaitPointerEvent(PointerEventPass.Initial); lastActivity.longValue = System.currentTimeMillis() } } }
        // The touch modifier comes before padding, so touches in the 24dp margin also count. It
        // listens on the Initial pass and never consumes the event, so it sees each event before
        // the children do and the buttons still receive it. Keying pointerInput on Unit keeps one
        // listening loop across recompositions.
        Column(Modifier.fillMaxSize().then(touched).padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // customerScreen is fixed for each instance, so the header is never shown for some
            // screens and hidden for others within one instance.
            if (customerScreen) {
                // A blank dining choice is passed as null rather than as an empty string.
                // navigationEnabled follows the lock computed above.
                KioskHeader(
                    config.value,
                    dining.value.ifBlank { null },
                    onBack = { goCustomerBack(cartOrigin, prefs, admissionGate, cart, screen, checkoutId, requestKey, admissionRequested, admissionStatus, customerEpoch, phone, loyaltyProgram, loyaltyContext, rewards, rewardTier, tipChoice, finalQuote, loyaltyOutcome, checkoutMessage, loyaltyBusy, enrollmentKey, selected, category, quote, dining, orderNumber, status, error, customerSessionActive, pendingConfig, pendingMenu, menu, config, pendingUi, media, customerAssets, idleHealthRetry, preflightRetry) },
                    onHome = { goCustomerHome(confirmStartOver, prefs, admissionGate, cart, screen, checkoutId, requestKey, admissionRequested, admissionStatus, customerEpoch, phone, loyaltyProgram, loyaltyContext, rewards, rewardTier, tipChoice, finalQuote, loyaltyOutcome, checkoutMessage, loyaltyBusy, enrollmentKey, selected, category, quote, dining, orderNumber, status, error, customerSessionActive, pendingConfig, pendingMenu, menu, config, pendingUi, media, customerAssets, idleHealthRetry, preflightRetry) },
                    navigationEnabled = !locked,
                    onOperator = openOperator,
                )
            }
            // A screen value with no branch here, such as "welcome", draws nothing below the
            // header.
            when (screen.value) {
                "setup" -> KioskSetupScreen(base, token, error) {
                    // The launch returns at once. requestPairing gets screen and error, so the
                    // outcome shows up only through those states.
                    scope.launch { requestPairing(credentialStore, prefs, base, pairingId, pairingSecret, pairingCode, screen, error) }
                }
                "pairing" -> KioskPairingScreen(pairingCode, error) {
                    // Unlike the request, cancelling also gets the token state, so it can update
                    // or clear it.
                    scope.launch { cancelPairing(credentialStore, prefs, base, pairingId, pairingSecret, pairingCode, token, screen, error) }
                }
                "preflight" -> StartupPreflight(startup.value, { preflightRetry.intValue += 1 }, openOperator, if (detailedPreflight.value) syncStatus.value else "")
                "operator" -> OperatorScreen(context, prefs, scope, admissionGate, connectivity, syncDiagnostics, credentialStore, operatorPinStore, runtimeProfiles, localPrinter, deviceState, cart, config, screen, dining, checkoutId, requestKey, admissionRequested, admissionStatus, customerEpoch, phone, loyaltyProgram, loyaltyContext, rewards, rewardTier, tipChoice, finalQuote, loyaltyOutcome, checkoutMessage, loyaltyBusy, enrollmentKey, selected, category, quote, orderNumber, status, error, customerSessionActive, pendingConfig, pendingMenu, menu, pendingUi, media, customerAssets, idleHealthRetry, preflightRetry, startup, syncBusy, startupLoading, base, token, appearanceStatus, syncStatus, changePin, deviceId, deviceName, orderPrefix, deviceSettingsBusy, deviceSettingsStatus, deployment, runtimeStatus, pinStatus, maintenanceAction)
                "dining" -> DiningChoiceScreen(
                    config.value,
                    onDineIn = { dining.value = "FOR_HERE"; screen.value = "categories" },
                    onTakeOut = { dining.value = "TO_GO"; screen.value = "categories" },
                    modifier = Modifier.weight(1f),
                )
                "categories" -> {
                    // The label falls back to "Choose a category" when the config has none.
                    CustomerPageTitle(config.value.label("categories", "Choose a category"), config = config.value)
                    // Categories are derived again from the current menu state on each
                    // composition, so a menu applied by clearCustomerSession appears here without
                    // further steps.
                    CategoryMenuGrid(renderedMenuCategories(menu.value), config.value, Modifier.weight(1f)) {
                        // The category is set before the screen changes. The "menu" branch reads
                        // it on its first composition.
                        category.value = it
                        screen.value = "menu"
                    }
                    // The origin recorded here is where Back from the cart returns.
                    CartButton("categories")
                }
                "menu" -> {
                    // Rebuilt on each composition from the current menu and category. A category
                    // with no products gives an empty grid.
                    val products = categoryProducts(menu.value, category.value)
                    // Built again on each composition around the same selected, screen and config
                    // holders, so a tapped product writes to the shared state.
                    val content = KioskGridItemContent(products, selected, screen, config)
                    // Columns are at least 220dp wide. At 1000dp of width with 16dp gaps, that
                    // gives (1000+16)/(220+16), or 4 columns. The test tag lets UI tests find the
                    // grid.
                    LazyVerticalGrid(GridCells.Adaptive(220.dp), Modifier.weight(1f).testTag("product-grid"), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        // Each cell gets the grid item scope and its index into products.
                        items(products.size) { index -> content(this, index) }
                    }
                    // The View Cart button records "menu" as its origin.
                    CartButton("menu")
                }
                "product" -> {
                    // The configurator gets the selected product and returns a finished line when
                    // the customer adds it.
                    ProductConfigurator(selected.value, config.value) { line ->
                        cart.add(line)
                        // Clearing the selection matches what Back from "product" does, so neither
                        // path leaves a stale product behind.
                        selected.value = null
                        screen.value = "menu"
                    }
                }
                "cart" -> CustomerCart(
                    cart, quote.value, dining.value, config.value,
                    onQuantity = { index, quantity -> cart[index] = cart[index].copy(quantity = quantity) },
                    onRemove = { index -> cart.removeAt(index) },
                    onPay = { screen.value = "loyalty" },
                    previewFinished = previewFinished.value,
                    onRetry = { quoteRetry.intValue += 1 },
                )
                "loyalty" -> LoyaltyIdentification(
                    loyaltyProgram.value, phone.value, { phone.value = it }, loyaltyBusy.value, checkoutMessage.value,
                    onContinue = { identifyLoyalty(scope, customerEpoch, loyaltyBusy, checkoutMessage, base, token, phone, enrollmentKey, screen, loyaltyContext, rewards, false) },
                    onSkip = { phone.value = ""; screen.value = "tip" },
                )
                "join" -> LoyaltyJoin(
                    loyaltyProgram.value?.optJSONObject("terminology")?.optString("other").orEmpty().ifBlank { "points" }, loyaltyBusy.value, checkoutMessage.value,
                    onJoin = { identifyLoyalty(scope, customerEpoch, loyaltyBusy, checkoutMessage, base, token, phone, enrollmentKey, screen, loyaltyContext, rewards, true) },
                    onSkip = { phone.value = ""; screen.value = "tip" },
                )
                "rewards" -> LoyaltyRewards(rewards.value, checkoutMessage.value, onRedeem = { rewardTier.value = it; screen.value = "tip" }, onSkip = { rewardTier.value = ""; screen.value = "tip" })
                "tip" -> CustomerTip { tipChoice.value = it; screen.value = "review" }
                "review" -> CheckoutReview(finalQuote.value, cart, checkoutMessage.value, onPay = {
                    // The request key is made once per attempt; a retry after an unknown outcome keeps it.
                    if (requestKey.value.isBlank()) requestKey.value = UUID.randomUUID().toString()
                    screen.value = "payment"
                    scope.launch { checkoutSubmit(prefs, requestKey, cart, dining, tipChoice, loyaltyContext, rewardTier, finalQuote, checkoutId, screen, checkoutMessage, base, token, status, error) }
                }, onRetry = { reviewRetry.intValue += 1 })
                "payment" -> {
                    // The payment screen has no actions. It leaves only when pollCheckout or
                    // checkoutSubmit changes screen.value.
                    CustomerPageTitle(config.value.label("payment", "Pay on the card terminal"), config = config.value)
                    CircularProgressIndicator()
                    // status holds the raw checkout state string that pollCheckout copied from the
                    // response. Before the first poll it is blank and the waiting text is shown.
                    Text(status.value.ifBlank { "Waiting for the card terminal…" })
                    // pollCheckout sets the retry message on a failed poll and clears it after a
                    // poll that completes, so this line comes and goes while polling recovers.
                    if (error.value.isNotBlank()) Text(error.value)
                }
                "success" -> {
                    CustomerPageTitle(config.value.label("thankYou", "Thank you!"), config = config.value)
                    if (orderNumber.value.isNotBlank()) Text("Order ${orderNumber.value}")
                    // The ticket result is looked up by the in-memory checkoutId. pollCheckout's
                    // success branch removes only the saved preference keys and leaves that value
                    // set. clearCustomerSession blanks it when the session ends.
                    PickupTicketNotice(localPrinter.ticketResult(checkoutId.value), orderNumber.value)
                    // loyaltyOutcome is the checkout's "loyalty" object, or null when the response
                    // had none.
                    LoyaltySuccess(loyaltyOutcome.value)
                }
                "failed" -> {
                    CustomerPageTitle(config.value.label("paymentFailed", "Payment was not completed"), config = config.value)
                    // Canceled and failed payments both land here. When no error text was set, the
                    // generic terminal message is shown.
                    Text(error.value.ifBlank { "The card terminal did not complete the payment." })
                    // Navigation is not locked on "failed", so this runs goCustomerBack's "failed"
                    // branch. That branch drops checkoutId, requestKey and the saved attempt, then
                    // returns to "cart" with the cart lines kept, so the next Pay gets a fresh
                    // request key.
                    CustomerPrimaryButton({ goCustomerBack(cartOrigin, prefs, admissionGate, cart, screen, checkoutId, requestKey, admissionRequested, admissionStatus, customerEpoch, phone, loyaltyProgram, loyaltyContext, rewards, rewardTier, tipChoice, finalQuote, loyaltyOutcome, checkoutMessage, loyaltyBusy, enrollmentKey, selected, category, quote, dining, orderNumber, status, error, customerSessionActive, pendingConfig, pendingMenu, menu, config, pendingUi, media, customerAssets, idleHealthRetry, preflightRetry) }, Modifier.fillMaxWidth()) { Text("Back to cart") }
                }
            }
        }
    }


    /** View Cart, shown under the categories and the product grid while the cart holds lines. */
    @Composable
    private fun ColumnScope.CartButton(origin: String) {
        // With an empty cart the button is not drawn at all.
        if (cart.isEmpty()) return
        // cartOrigin is written before the screen changes. For example, menu, then cart, then Back
        // returns to "menu" rather than to "categories".
        CustomerPrimaryButton({ cartOrigin.value = origin; screen.value = "cart" }, Modifier.fillMaxWidth().heightIn(min = 72.dp)) { CartTotalLabel(cart, config) }
    }
}
