/*
 * Provides two operator-panel composables that extend a ColumnScope. DeviceSettingsControls reads
 * the device name, prefix, busy flag and status from state holders and passes them to
 * DeviceSettingsSection. It also hands over a save callback that marks the form busy and launches
 * saveDeviceSettings on the given scope, which later writes the status and clears the busy flag.
 * MaintenanceControls draws three full-width 56 dp buttons. Two of them only record a requested
 * action, and Checkout either returns to payment or resets every customer-session holder it was
 * given.
 */
package com.bribetec.kiosk

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import android.content.SharedPreferences
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File
import org.json.JSONObject

@Composable
internal fun ColumnScope.DeviceSettingsControls(scope: CoroutineScope, deviceState: DeviceConfigurationState, admissionGate: CustomerAdmissionGate, connectivity: ConnectivityController, credentialStore: DeviceCredentialStore, deviceId: MutableState<String>, deviceName: MutableState<String>, orderPrefix: MutableState<String>, deviceSettingsBusy: MutableState<Boolean>, deviceSettingsStatus: MutableState<String>, base: MutableState<String>, token: MutableState<String>, customerSessionActive: MutableState<Boolean>, screen: MutableState<String>) {
    // The callback is rebuilt only when one of the five collaborator keys changes. The
    // MutableState holders are captured as objects, so their current values are read when the
    // callback runs, not when it is built.
    val onSave = remember(scope, deviceState, admissionGate, connectivity, credentialStore) {
        { name: String, prefix: String ->
            deviceSettingsBusy.value = true; deviceSettingsStatus.value = ""
            // Busy is set and the old status cleared before the coroutine starts, so the section
            // shows the pending save at once. saveDeviceSettings sets busy back to false in its
            // finally block, whether the save succeeds, fails or is cancelled.
            scope.launch { saveDeviceSettings(name, prefix, deviceState, connectivity, base, token, deviceName, orderPrefix, deviceSettingsStatus, admissionGate, credentialStore, customerSessionActive, screen, deviceSettingsBusy) }
            // The explicit Unit makes the lambda return Unit instead of the Job from launch.
            Unit
        }
    }
    // Reading each .value here subscribes this composable to those states, so a finished save
    // recomposes the section with the new name, prefix and status.
    DeviceSettingsSection(deviceId.value, deviceName.value, orderPrefix.value, deviceSettingsBusy.value, deviceSettingsStatus.value, onSave)
}

@Composable
internal fun ColumnScope.MaintenanceControls(
    prefs: SharedPreferences,
    admissionGate: CustomerAdmissionGate,
    maintenanceAction: MutableState<String>,
    checkoutId: MutableState<String>,
    screen: MutableState<String>,
    requestKey: MutableState<String>,
    cart: SnapshotStateList<CartLine>,
    admissionRequested: MutableState<Boolean>,
    admissionStatus: MutableState<String>,
    customerEpoch: MutableIntState,
    phone: MutableState<String>,
    loyaltyProgram: MutableState<JSONObject?>,
    loyaltyContext: MutableState<String>,
    rewards: MutableState<JSONObject?>,
    rewardTier: MutableState<String>,
    tipChoice: MutableState<JSONObject?>,
    finalQuote: MutableState<JSONObject?>,
    loyaltyOutcome: MutableState<JSONObject?>,
    checkoutMessage: MutableState<String>,
    loyaltyBusy: MutableState<Boolean>,
    enrollmentKey: MutableState<String>,
    selected: MutableState<JSONObject?>,
    category: MutableState<String>,
    quote: MutableState<JSONObject?>,
    dining: MutableState<String>,
    orderNumber: MutableState<String>,
    status: MutableState<String>,
    error: MutableState<String>,
    customerSessionActive: MutableState<Boolean>,
    pendingConfig: MutableState<KioskConfig?>,
    pendingMenu: MutableState<JSONObject?>,
    menu: MutableState<JSONObject?>,
    config: MutableState<KioskConfig>,
    pendingUi: MutableState<MediaSyncResult?>,
    media: MutableState<List<MediaEntry>>,
    customerAssets: MutableState<Map<String, File>>,
    idleHealthRetry: MutableIntState,
    preflightRetry: MutableIntState
) {
    // This only stores "restart" in maintenanceAction; the click handler does nothing else.
    OutlinedButton(
        onClick = { maintenanceAction.value = "restart" },
        modifier = Modifier.fillMaxWidth().height(56.dp),
        content = { Text("Restart Device") }
    )
    OutlinedButton(
        onClick = { maintenanceAction.value = "exit" },
        modifier = Modifier.fillMaxWidth().height(56.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = MaterialTheme.colorScheme.error
        ),
        content = { Text("Exit Kiosk Mode") }
    )
    // Whitespace-only ids count as blank. For example, an empty checkoutId with requestKey "abc"
    // still goes to payment, and the session is cleared only when both are blank.
    Button(
        onClick = {
            // An open checkout returns to payment instead of ending the session.
            if (checkoutId.value.isNotBlank() || requestKey.value.isNotBlank()) {
                screen.value = "payment"
            } else {
                // Every holder this composable received is passed on, so the reset covers loyalty,
                // quote, menu, config, media and both retry counters as well as the cart.
                clearCustomerSession(
                    prefs, admissionGate, cart, screen, checkoutId, requestKey,
                    admissionRequested, admissionStatus, customerEpoch, phone, loyaltyProgram,
                    loyaltyContext, rewards, rewardTier, tipChoice, finalQuote,
                    loyaltyOutcome, checkoutMessage, loyaltyBusy, enrollmentKey, selected,
                    category, quote, dining, orderNumber, status,
                    error, customerSessionActive, pendingConfig, pendingMenu, menu, config,
                    pendingUi, media, customerAssets, idleHealthRetry,
                    preflightRetry
                )
            }
        },
        modifier = Modifier.fillMaxWidth().height(56.dp),
        content = { Text("Checkout") }
    )
}
