/*
 * Draws the kiosk's whole screen from shared Compose state, choosing between the welcome attract
 * screen and the wrapped content for every other screen, then layering the start-over, PIN-change,
 * operator-PIN and maintenance dialogs above it. All state comes in as constructor arguments and
 * is passed on to helper functions and composables, which read and write the same holders. Because
 * of this, a change made anywhere recomposes this view. Which layers appear depends only on the
 * current screen name and a few flags, checked on each recomposition.
 */
package com.bribetec.kiosk

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Holds no state of its own: every constructor argument is a shared holder or collaborator that
 * the invoke composable reads or forwards. Of these, only customerScreen, deployment and the
 * controller-like objects are plain values rather than observable state.
 */
internal class KioskScreenContent(
    private val customerScreen: Boolean,
    private val prefs: SharedPreferences,
    private val admissionGate: CustomerAdmissionGate,
    private val operatorPinStore: OperatorPinStore,
    private val screen: MutableState<String>,
    private val context: Context,
    private val deviceState: DeviceConfigurationState,
    private val connectivity: ConnectivityController,
    private val config: MutableState<KioskConfig>,
    private val media: MutableState<List<MediaEntry>>,
    private val customerSessionActive: MutableState<Boolean>,
    private val menu: MutableState<JSONObject?>,
    private val base: MutableState<String>,
    private val token: MutableState<String>,
    private val customerAssets: MutableState<Map<String, File>>,
    private val pendingConfig: MutableState<KioskConfig?>,
    private val pendingMenu: MutableState<JSONObject?>,
    private val checkoutId: MutableState<String>,
    private val requestKey: MutableState<String>,
    private val runtimeMigrating: MutableState<Boolean>,
    private val lastActivity: MutableLongState,
    private val admissionRequested: MutableState<Boolean>,
    private val admissionStatus: MutableState<String>,
    private val idleHealthRetry: MutableIntState,
    private val pin: MutableState<String>,
    private val admin: MutableState<Boolean>,
    private val startup: MutableState<StartupReadiness>,
    private val scope: CoroutineScope,
    private val syncDiagnostics: SyncDiagnostics,
    private val credentialStore: DeviceCredentialStore,
    private val runtimeProfiles: RuntimeProfiles,
    private val cart: SnapshotStateList<CartLine>,
    private val localPrinter: LocalPrinterController,
    private val dining: MutableState<String>,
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
    private val pendingUi: MutableState<MediaSyncResult?>,
    private val preflightRetry: MutableIntState,
    private val cartOrigin: MutableState<String>,
    private val confirmStartOver: MutableState<Boolean>,
    private val syncBusy: MutableState<Boolean>,
    private val startupLoading: MutableState<Boolean>,
    private val appearanceStatus: MutableState<String>,
    private val syncStatus: MutableState<String>,
    private val changePin: MutableState<Boolean>,
    private val newPin: MutableState<String>,
    private val pairingId: MutableState<String>,
    private val pairingCode: MutableState<String>,
    private val pairingSecret: MutableState<String>,
    private val detailedPreflight: MutableState<Boolean>,
    private val previewFinished: MutableState<Boolean>,
    private val quoteRetry: MutableIntState,
    private val reviewRetry: MutableIntState,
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
    // Reads screen, confirmStartOver, changePin, admin and maintenanceAction while composing, so
    // changing any of them recomposes this tree. The dialogs are checked independently, so more
    // than one can be composed at once.
    @Composable
    operator fun invoke() {
        if (screen.value == "welcome") {
            Box(modifier = Modifier.fillMaxSize()) {
                // The first callback tries to start a customer session and the second opens the
                // operator PIN prompt.
                AttractScreen(config.value, media.value, {
                    if (!kioskBeginCustomerSession(admissionGate, customerSessionActive, context, deviceState, connectivity, prefs, menu, config, base, token, customerAssets, media, pendingConfig, pendingMenu, checkoutId, requestKey, runtimeMigrating, lastActivity, admissionRequested, admissionStatus, screen)) {
                        // The session could not start yet: show a status and trigger another health check.
                        admissionRequested.value = true
                        admissionStatus.value = "Checking connection…"
                        // Incrementing instead of setting a flag gives each failed tap a new
                        // value, for example 4 becomes 5. Observers of the counter therefore see a
                        // change even when admissionRequested is already true.
                        idleHealthRetry.intValue = idleHealthRetry.intValue + 1
                    }
                }, {
                    // Empties the shared pin value before the PIN prompt is shown.
                    pin.value = ""
                    admin.value = true
                })
                // A blank status means there is no message, so the banner and its surface are left
                // out entirely.
                if (!admissionStatus.value.isBlank()) {
                    Surface(modifier = Modifier.align(Alignment.BottomCenter).padding(24.dp)) {
                        KioskWelcomeBanner(admissionStatus, admissionRequested, startup, idleHealthRetry)()
                    }
                }
            }
        } else {
            // Every screen other than welcome goes through CustomerBackdrop, which receives
            // customerScreen and the current screen name. The backdrop content object is built and
            // invoked at once with the forwarded state.
            CustomerBackdrop(customerScreen, config.value, screen.value) {
                KioskBackdropContent(lastActivity, customerScreen, prefs, admissionGate, connectivity, scope, syncDiagnostics, context, credentialStore, operatorPinStore, runtimeProfiles, cart, localPrinter, config, screen, dining, checkoutId, requestKey, admissionRequested, admissionStatus, customerEpoch, phone, loyaltyProgram, loyaltyContext, rewards, rewardTier, tipChoice, finalQuote, loyaltyOutcome, checkoutMessage, loyaltyBusy, enrollmentKey, selected, category, quote, orderNumber, status, error, customerSessionActive, pendingConfig, pendingMenu, menu, pendingUi, media, customerAssets, idleHealthRetry, preflightRetry, cartOrigin, confirmStartOver, pin, admin, startup, syncBusy, startupLoading, base, token, appearanceStatus, syncStatus, changePin, runtimeMigrating, newPin, pairingId, pairingCode, pairingSecret, detailedPreflight, previewFinished, quoteRetry, reviewRetry, deviceState, deviceId, deviceName, orderPrefix, deviceSettingsBusy, deviceSettingsStatus, deployment, runtimeStatus, pinStatus, maintenanceAction)()
            }
        }
        // The confirmation needs a pending request, a customer-facing display and unlocked
        // navigation. When navigation is locked, the dialog is hidden but confirmStartOver stays
        // true, so the dialog comes back once the lock lifts.
        if (confirmStartOver.value && customerScreen && !kioskNavigationLocked(prefs, screen, checkoutId, requestKey)) {
            StartOverConfirmation({
                // Cancelling only clears the request flag and leaves all customer state as it was.
                confirmStartOver.value = false
            }, {
                // Navigation may have become locked while the confirmation was shown.
                if (!kioskNavigationLocked(prefs, screen, checkoutId, requestKey)) {
                    // If the lock check fails at this point, the tap does nothing. The flag is not
                    // cleared here, and the dialog stays hidden until navigation is unlocked.
                    kioskStartOverCustomer(confirmStartOver, prefs, admissionGate, cart, screen, checkoutId, requestKey, admissionRequested, admissionStatus, customerEpoch, phone, loyaltyProgram, loyaltyContext, rewards, rewardTier, tipChoice, finalQuote, loyaltyOutcome, checkoutMessage, loyaltyBusy, enrollmentKey, selected, category, quote, dining, orderNumber, status, error, customerSessionActive, pendingConfig, pendingMenu, menu, config, pendingUi, media, customerAssets, idleHealthRetry, preflightRetry)
                }
            })
        }
        // The PIN-change dialog is composed only on the operator and setup screens. Elsewhere the
        // changePin flag can stay true without the dialog being shown.
        if (changePin.value && setOf("operator", "setup").contains(screen.value)) {
            ChangeOperatorPinDialog(operatorPinStore, {
                changePin.value = false
            }, {
                // On success the dialog closes and pinStatus gets a confirmation message. On
                // dismissal, in contrast, pinStatus is left untouched.
                changePin.value = false
                pinStatus.value = "Operator PIN changed successfully."
            })
        }
        if (admin.value) {
            // onOpen reports whether the entered PIN was accepted. On a rejected PIN, admin stays
            // true, so the prompt remains on screen for another try.
            OperatorNumericPin(onCancel = {
                admin.value = false
            }, onOpen = { entered ->
                if (operatorPinStore.verify(entered)) {
                    // On an accepted PIN, the screen switches to operator and the prompt is closed
                    // in the same callback.
                    screen.value = "operator"
                    admin.value = false
                    true
                } else {
                    false
                }
            })
        }
        // The maintenance dialog is shown only while an action is pending and the operator screen
        // is current. Dismissing it clears the action, and the title and both buttons get the same
        // maintenanceAction holder.
        if (maintenanceAction.value.isNotBlank() && screen.value == "operator") {
            AlertDialog(
                onDismissRequest = {
                    maintenanceAction.value = ""
                },
                confirmButton = { KioskMaintenanceConfirmButton(context, maintenanceAction)() },
                dismissButton = { KioskMaintenanceDismissButton(maintenanceAction)() },
                title = { KioskMaintenanceTitle(maintenanceAction)() },
                text = { MaintenanceDialogText() },
            )
        }
    }
}
