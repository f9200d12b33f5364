/*
 * Renders the kiosk's top-level screen from many Compose states supplied by the caller. On the
 * "welcome" screen it shows the attract screen; on any other screen it wraps CustomerContent in
 * CustomerBackdrop. Dialogs are drawn after the main content so they sit above it, and each is
 * shown only while its flag and screen condition hold. Starting a session moves staged config and
 * media into the live states before switching to "dining". The admin button opens a PIN prompt,
 * and a correct PIN switches to "operator".
 */
package com.quamebex.kiosk

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Implements the Composable function type, so one instance can be passed wherever a content lambda
 * is expected. It holds no state of its own, only references to the caller's state objects, which
 * it reads, writes and passes on to CustomerContent and startOverCustomer.
 */
internal class KioskScreenContent(
    private val connectivity: ConnectivityController,
    private val deviceState: DeviceConfigurationState,
    private val customerScreen: Boolean,
    private val prefs: SharedPreferences,
    private val deployment: JSONObject,
    private val operatorPinStore: OperatorPinStore,
    private val screen: MutableState<String>,
    private val config: MutableState<KioskConfig>,
    private val media: MutableState<List<MediaEntry>>,
    private val runtimeMigrating: MutableState<Boolean>,
    private val startup: MutableState<StartupReadiness>,
    private val healthCheckedAt: MutableLongState,
    private val preflightRetry: MutableIntState,
    private val pendingConfig: MutableState<KioskConfig?>,
    private val pendingUi: MutableState<MediaSyncResult?>,
    private val customerAssets: MutableState<Map<String, File>>,
    private val customerSessionActive: MutableState<Boolean>,
    private val lastActivity: MutableLongState,
    private val pin: MutableState<String>,
    private val admin: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val syncDiagnostics: SyncDiagnostics,
    private val context: Context,
    private val credentialStore: DeviceCredentialStore,
    private val cart: SnapshotStateList<CartLine>,
    private val localPrinter: LocalPrinterController,
    private val dining: MutableState<String>,
    private val checkoutId: MutableState<String>,
    private val requestKey: MutableState<String>,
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
    private val pendingMenu: MutableState<JSONObject?>,
    private val menu: MutableState<JSONObject?>,
    private val idleHealthRetry: MutableIntState,
    private val cartOrigin: MutableState<String>,
    private val confirmStartOver: MutableState<Boolean>,
    private val syncBusy: MutableState<Boolean>,
    private val startupLoading: MutableState<Boolean>,
    private val base: MutableState<String>,
    private val token: MutableState<String>,
    private val appearanceStatus: MutableState<String>,
    private val syncStatus: MutableState<String>,
    private val changePin: MutableState<Boolean>,
    private val newPin: MutableState<String>,
    private val pairingId: MutableState<String>,
    private val pairingCode: MutableState<String>,
    private val pairingSecret: MutableState<String>,
    private val previewFinished: MutableState<Boolean>,
    private val quoteRetry: MutableIntState,
    private val reviewRetry: MutableIntState,
    private val deviceId: MutableState<String>,
    private val deviceName: MutableState<String>,
    private val orderPrefix: MutableState<String>,
    private val deviceSettingsBusy: MutableState<Boolean>,
    private val deviceSettingsStatus: MutableState<String>,
    private val runtimeStatus: MutableState<String>,
    private val pinStatus: MutableState<String>,
    private val appearanceHex: MutableState<String>,
    private val appearanceBusy: MutableState<Boolean>,
    private val maintenanceAction: MutableState<String>
) : @Composable () -> Unit {

    // Reads screen, confirmStartOver, changePin, admin and maintenanceAction during composition,
    // so a change to any of them recomposes this block and changes which branch and which dialogs
    // appear.
    @Composable
    override fun invoke() {
        // A customer session starts only when the kiosk is ready; otherwise the preflight check is rerun.
        if (screen.value == "welcome") AttractScreen(config.value, media.value, {
            // The guard is evaluated when the screen is tapped, not at composition, so it uses the
            // latest readiness, health-check time, backend and terminal state. A migration in
            // progress blocks the session whatever the other checks say.
            if (runtimeMigrating.value || !customerMayBegin(startup.value, healthCheckedAt.longValue, connectivity.value.backendReady, deviceState.terminalOnline)) {
                screen.value = "preflight"
                // Bumped on every blocked tap, so each attempt produces a distinct value (for
                // example 2 becomes 3) even when screen already holds "preflight".
                preflightRetry.intValue += 1
            } else {
                // A config staged while no session was running is applied only here, at session
                // start. The slot is then set to null so the config is applied once; if nothing is
                // staged, the current config stays.
                pendingConfig.value?.let { next -> config.value = next; pendingConfig.value = null }
                // Staged media is applied the same way. Entries and asset files are swapped
                // together, so the list and its file map come from the same sync result.
                pendingUi.value?.let { next ->
                    media.value = next.entries; customerAssets.value = next.assets
                    pendingUi.value = null
                }
                customerSessionActive.value = true
                // lastActivity is stamped with the tap time, so the new session's activity clock
                // starts from this moment rather than from an older value.
                lastActivity.longValue = System.currentTimeMillis()
                screen.value = "dining"
            }
        }, { pin.value = ""; admin.value = true })
        else {
            // The backdrop receives customerScreen and the current screen name. CustomerContent
            // receives the same state objects, not copies, so its writes drive this composable as
            // well.
            CustomerBackdrop(customerScreen, config.value, screen.value, CustomerContent(
                lastActivity = lastActivity, customerScreen = customerScreen, prefs = prefs, deployment = deployment, connectivity = connectivity, scope = scope,
                syncDiagnostics = syncDiagnostics, context = context, operatorPinStore = operatorPinStore, credentialStore = credentialStore,
                cart = cart, localPrinter = localPrinter, config = config, screen = screen, dining = dining, checkoutId = checkoutId,
                requestKey = requestKey, customerEpoch = customerEpoch, phone = phone, loyaltyProgram = loyaltyProgram,
                loyaltyContext = loyaltyContext, rewards = rewards, rewardTier = rewardTier, tipChoice = tipChoice,
                finalQuote = finalQuote, loyaltyOutcome = loyaltyOutcome, checkoutMessage = checkoutMessage,
                loyaltyBusy = loyaltyBusy, enrollmentKey = enrollmentKey, selected = selected, category = category, quote = quote, orderNumber = orderNumber,
                status = status, error = error, customerSessionActive = customerSessionActive, pendingConfig = pendingConfig,
                pendingMenu = pendingMenu, menu = menu, pendingUi = pendingUi, media = media, customerAssets = customerAssets,
                idleHealthRetry = idleHealthRetry, preflightRetry = preflightRetry, cartOrigin = cartOrigin, confirmStartOver = confirmStartOver,
                pin = pin, admin = admin, startup = startup, syncBusy = syncBusy, startupLoading = startupLoading, base = base, token = token,
                appearanceStatus = appearanceStatus, syncStatus = syncStatus, changePin = changePin, newPin = newPin, pairingId = pairingId,
                pairingCode = pairingCode, pairingSecret = pairingSecret, previewFinished = previewFinished, quoteRetry = quoteRetry,
                reviewRetry = reviewRetry, deviceState = deviceState, deviceId = deviceId, deviceName = deviceName, orderPrefix = orderPrefix,
                deviceSettingsBusy = deviceSettingsBusy, deviceSettingsStatus = deviceSettingsStatus, runtimeStatus = runtimeStatus,
                pinStatus = pinStatus, appearanceHex = appearanceHex, appearanceBusy = appearanceBusy, maintenanceAction = maintenanceAction,
            ))
        }
        // The lock is checked again on confirm, since checkout may have started while the dialog was open.
        if (confirmStartOver.value && customerScreen && !navigationLocked(screen, checkoutId, requestKey)) StartOverConfirmation({ confirmStartOver.value = false }) {
            if (!navigationLocked(screen, checkoutId, requestKey)) {
                // This block does not clear confirmStartOver itself. That state is passed to
                // startOverCustomer together with the cart, loyalty, checkout, staged config, menu
                // and media states.
                startOverCustomer(deployment, confirmStartOver, cart, prefs, customerEpoch, phone,
                    loyaltyProgram, loyaltyContext, rewards, rewardTier, tipChoice, finalQuote, loyaltyOutcome,
                    checkoutMessage, loyaltyBusy, enrollmentKey, selected, category, quote, dining, orderNumber, status, error,
                    checkoutId, requestKey, customerSessionActive, pendingConfig, config, pendingMenu, menu, pendingUi, media,
                    customerAssets, screen, idleHealthRetry, preflightRetry, lastActivity)
            }
        }
        // The PIN-change dialog shows only on "operator" or "setup". If the screen leaves those
        // while changePin stays true, the dialog disappears and comes back when the screen
        // returns.
        if (changePin.value && screen.value in setOf("operator", "setup")) ChangeOperatorPinDialog(operatorPinStore, { changePin.value = false }) {
            // Cancelling only clears the flag. This success callback also sets pinStatus, so the
            // message appears only after a real change.
            changePin.value = false
            pinStatus.value = "Operator PIN changed successfully."
        }
        // The PIN prompt does not depend on screen, so it overlays whatever is shown. The attract
        // screen sets admin after clearing pin.
        if (admin.value) OperatorNumericPin(onCancel = { admin.value = false }) {
            // The callback returns whether the PIN matched. On a match it switches to "operator"
            // and closes the prompt. On a mismatch it returns false and leaves admin true, so the
            // prompt stays open.
            if (operatorPinStore.verify(it)) { screen.value = "operator"; admin.value = false; true } else false
        }
        // The maintenance dialog needs a non-blank action name and the "operator" screen.
        // Dismissing sets the action to "", which hides the dialog. The title, confirm and dismiss
        // content receive the same state, so they can read or clear it.
        if (maintenanceAction.value.isNotBlank() && screen.value == "operator") AlertDialog(
            onDismissRequest = { maintenanceAction.value = "" },
            title = MaintenanceTitleContent(maintenanceAction),
            text = { MaintenanceActionText() },
            confirmButton = MaintenanceConfirmContent(context, maintenanceAction),
            dismissButton = MaintenanceDismissContent(maintenanceAction)
        )
    }
}
