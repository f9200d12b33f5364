/*
 * Draws the three maintenance-mode buttons and decides what cancelling maintenance does to the
 * customer session. Restart and back-to-normal only write an action string into maintenanceAction
 * and carry out nothing themselves. Cancel either returns to the payment screen while a checkout
 * is still open or resets the whole customer session through
 * KioskCustomerFlow.clearCustomerSession. The class keeps no state of its own. Nearly every
 * constructor field is a shared state that is never read here and exists only to be forwarded to
 * that clearing call.
 */
package com.quamebex.kiosk

import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.io.File
import org.json.JSONObject

internal class MaintenanceButtons(
    private val prefs: SharedPreferences,
    private val maintenanceAction: MutableState<String>,
    private val checkoutId: MutableState<String>,
    private val screen: MutableState<String>,
    private val requestKey: MutableState<String>,
    private val cart: SnapshotStateList<CartLine>,
    private val customerEpoch: MutableIntState,
    private val phone: MutableState<String>,
    private val loyaltyProgram: MutableState<JSONObject>,
    private val loyaltyContext: MutableState<String>,
    private val rewards: MutableState<JSONObject>,
    private val rewardTier: MutableState<String>,
    private val tipChoice: MutableState<JSONObject>,
    private val finalQuote: MutableState<JSONObject>,
    private val loyaltyOutcome: MutableState<JSONObject>,
    private val checkoutMessage: MutableState<String>,
    private val loyaltyBusy: MutableState<Boolean>,
    private val enrollmentKey: MutableState<String>,
    private val selected: MutableState<JSONObject>,
    private val category: MutableState<String>,
    private val quote: MutableState<JSONObject>,
    private val dining: MutableState<String>,
    private val orderNumber: MutableState<String>,
    private val status: MutableState<String>,
    private val error: MutableState<String>,
    private val customerSessionActive: MutableState<Boolean>,
    private val pendingConfig: MutableState<KioskConfig>,
    private val config: MutableState<KioskConfig>,
    private val pendingMenu: MutableState<JSONObject>,
    private val menu: MutableState<JSONObject>,
    private val pendingUi: MutableState<MediaSyncResult>,
    private val media: MutableState<List<MediaEntry>>,
    private val customerAssets: MutableState<Map<String, File>>,
    private val idleHealthRetry: MutableIntState,
    private val preflightRetry: MutableIntState,
) {
    @Composable
    fun ColumnScope.Content() {
        // Each button fills the row width at a fixed 56 dp height, so the three stack as equal
        // targets in the caller's column. This one writes "restart" into maintenanceAction, the
        // same state the next button sets to "exit", so the last tap decides the value left there.
        OutlinedButton(
            onClick = { setMaintenanceAction(maintenanceAction, "restart") },
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
        ) {
            Text(Strings.RESTART_KIOSK, fontWeight = FontWeight.Bold)
        }
        // Tinted with the theme's error color to set it apart from restart; it records "exit" in
        // the shared action state.
        OutlinedButton(
            onClick = { setMaintenanceAction(maintenanceAction, "exit") },
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
        ) {
            Text(Strings.BACK_TO_NORMAL_MODE, fontWeight = FontWeight.Bold)
        }
        Button(
            onClick = {
                if (kioskCheckoutId(checkoutId).isNotBlank() || kioskRequestKey(requestKey).isNotBlank()) {
                    // An open checkout is detected by a checkout id or a request key that is not
                    // blank. Whitespace counts as blank, so checkoutId "  " with requestKey ""
                    // falls through to the clearing branch. checkoutId "" with requestKey "r1"
                    // comes here instead and returns to payment without touching the session.
                    setScreen(screen, "payment")
                } else {
                    // With no open checkout, cancelling maintenance resets the customer session
                    // instead of returning to an earlier screen. Every shared state is passed by
                    // name, including screen and the two retry counters, and
                    // preserveFulfillmentDraft is passed as false.
                    KioskCustomerFlow.clearCustomerSession(
                        cart = cart,
                        prefs = prefs,
                        customerEpoch = customerEpoch,
                        phone = phone,
                        loyaltyProgram = loyaltyProgram,
                        loyaltyContext = loyaltyContext,
                        rewards = rewards,
                        rewardTier = rewardTier,
                        tipChoice = tipChoice,
                        finalQuote = finalQuote,
                        loyaltyOutcome = loyaltyOutcome,
                        checkoutMessage = checkoutMessage,
                        loyaltyBusy = loyaltyBusy,
                        enrollmentKey = enrollmentKey,
                        selected = selected,
                        category = category,
                        quote = quote,
                        dining = dining,
                        orderNumber = orderNumber,
                        status = status,
                        error = error,
                        checkoutId = checkoutId,
                        requestKey = requestKey,
                        customerSessionActive = customerSessionActive,
                        pendingConfig = pendingConfig,
                        config = config,
                        pendingMenu = pendingMenu,
                        menu = menu,
                        pendingUi = pendingUi,
                        media = media,
                        customerAssets = customerAssets,
                        screen = screen,
                        idleHealthRetry = idleHealthRetry,
                        preflightRetry = preflightRetry,
                        preserveFulfillmentDraft = false,
                    )
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
        ) {
            Text(Strings.CANCEL_MAINTENANCE, fontWeight = FontWeight.Bold)
        }
    }
}
