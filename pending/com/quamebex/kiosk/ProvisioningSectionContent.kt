/*
 * Renders the kiosk provisioning panel in a column from a deployment JSON object, the installed
 * package info and shared mutable state holders. Buttons either start a step through
 * runProvisioningStep or beginPair, passing the shared scope, busy flag and message, or only write
 * a state holder (selected location, replace review, candidate confirmation, PIN action) for other
 * code to act on. The busy flag disables most controls while a step runs. The deployment "state"
 * locks the location controls when it is ACTIVE and shows the test and activation controls only
 * when it is STAGING.
 */
package com.quamebex.kiosk

import android.content.pm.PackageInfo
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * All inputs are held as constructor fields, and most are state holders shared with the caller, so
 * writes made here are visible to whoever owns them.
 */
private class ProvisioningSectionContent(
    private val deviceName: String, private val deployment: JSONObject,
    private val installed: PackageInfo, private val state: DeviceConfigurationState,
    private val scope: CoroutineScope, private val connectivity: ConnectivityController,
    private val api: suspend (String, String, JSONObject?) -> JSONObject,
    private val onCheck: () -> Unit,
    private val onSync: () -> Unit,
    private val selectedLocation: MutableState<JSONObject?>,
    private val locations: MutableState<List<JSONObject>>, private val busy: MutableState<Boolean>,
    private val message: MutableState<String>, private val candidate: MutableState<JSONObject?>,
    private val replaceReview: MutableState<Boolean>,
    private val seconds: MutableIntState,
    private val confirmCandidate: MutableState<Boolean>,
    private val pinAction: MutableState<String>, private val kitchen: MutableState<Boolean>,
    private val pickup: MutableState<Boolean>
) {
    /**
     * The operator is an extension on ColumnScope, so it can only be invoked from inside a
     * column's content lambda.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        val status = deployment.optString("state", "SETUP"); val channel = deployment.optString("channel", "STAGING")
        Text("$deviceName · $status · $channel", style = MaterialTheme.typography.titleLarge)
        Text("1. Device name / order prefix above\n" +"2. Location\n" +"3. Sync menu / assets\n" +"4. Configure and test Local Printer below\n" +"5. Pair Terminal\n" +"6. Preflight → one owner test → activate")
        Text("Runtime backend: ${deployment.optString("runtimeEnvironment", "Unknown")} · Release channel: ${deployment.optString("channel", "Unknown")}")
        Text("Installed APK ${installed.versionName} (code ${installed.longVersionCode})")
        // A missing version_code reads as 0, so the update line shows "No". For example,
        // recommended code 42 against installed code 41 shows "Yes".
        deployment.optJSONObject("recommended")?.let { recommended ->
            Text("Recommended APK ${recommended.optString("version")} (code ${recommended.optInt("version_code")})\nUpdate available: ${if (recommended.optLong("version_code") > installed.longVersionCode) "Yes" else "No"}\n${recommended.optString("url")}\nInstallation and promotion are manual.")
        }
        // The deployment's stored location is used only when no location is selected. A selected
        // object without a name or id shows an empty line instead.
        Text("Selected Location:\n${selectedLocation.value?.optString("name") ?: deployment.optString("locationName")}\n${selectedLocation.value?.optString("id") ?: deployment.optString("locationId")}")
        Text("Configuration — ${if (state.locationConfirmed) "Ready · Location confirmed" else "Confirm location"}")
        // Disabled while a step is busy or once the deployment is ACTIVE. The action receives the
        // shared locations and selection so it can fill them.
        OutlinedButton({ runProvisioningStep(scope, state, connectivity, busy, message, SyncLocationsAction(api, locations, state, selectedLocation)) }, enabled = !busy.value && deployment.optString("state") != "ACTIVE") { Text("Sync Locations") }
        // Per-location buttons appear only when there are two or more locations. Tapping one only
        // sets the selection, and nothing is sent.
        if (locations.value.size > 1) locations.value.forEach { OutlinedButton({ selectedLocation.value = it }, enabled = !busy.value && deployment.optString("state") != "ACTIVE") { ProvisioningLocationLabel(it, selectedLocation) } }
        // Hidden once the location is confirmed. It needs a reachable backend and a selected
        // location.
        if (!state.locationConfirmed) Button(onClick = {
            runProvisioningStep(scope, state, connectivity, busy, message, CheckConfigurationAction(state, api, onCheck, selectedLocation, message))
        }, enabled = !busy.value && connectivity.value.backendReady && selectedLocation.value != null && deployment.optString("state") != "ACTIVE") { Text("Use Location") }
        // Menu/asset sync, gated on the shared busy flag.
        OutlinedButton(onClick = onSync, enabled = !busy.value) { Text("Menu Sync") }
        // A blank id means either that no terminal is assigned or that the assignment has not been
        // checked this session.
        val assigned = state.assignedId.ifBlank { if (state.assignmentConfirmedThisSession) "No Terminal assigned" else "Assignment not yet verified" }
        // Without a reachable backend the last known assignment is shown with an unknown status.
        val displayStatus = if (!connectivity.value.backendReady) "Unknown — kiosk server unavailable; using last known assignment" else state.statusLabel
        // Zero or a negative timestamp means never recorded. Otherwise the time is formatted with
        // the default locale's date-time style.
        val lastOnline = if (state.lastOnline > 0L) DateFormat.getDateTimeInstance().format(Date(state.lastOnline)) else "Not recorded"
        Text("Assigned Terminal: $assigned\nSerial: ${state.serial}\nStatus: $displayStatus\nLast confirmed online: $lastOnline")
        // Pairing is offered only after this session has verified that no terminal is assigned.
        if (state.assignedId.isBlank() && state.assignmentConfirmedThisSession) Button({ beginPair(state, connectivity, api, candidate, scope, busy, message, false) }, enabled = !busy.value && state.canPair(connectivity.value.backendReady)) { Text("Pair Terminal") }
        // This only raises the review flag, and the replacement itself is not started here.
        OutlinedButton({ replaceReview.value = true }, enabled = !busy.value && state.canReplace(connectivity.value.backendReady)) { Text("Replace assigned hardware") }
        OutlinedButton(onClick = { runProvisioningStep(scope, state, connectivity, busy, message, PairCandidateAction(connectivity, state, api, candidate)) }, enabled = !busy.value) { Text("Check for Terminal Assignment") }
        // The countdown comes from the shared seconds state, so this text updates as that value
        // changes.
        candidate.value?.let { pairing ->
            Text("Square device code: ${pairing.optString("code")}\n${pairing.optString("status")} · expires ${pairing.optString("pairBy")} · ${seconds.intValue} seconds")
            // Confirmation is offered only once the candidate reports PAIRED, and the button only
            // raises the confirmation flag.
            if (pairing.optString("status") == "PAIRED") {
                Text("Candidate Terminal: ${pairing.optString("terminalId")}")
                Button({ confirmCandidate.value = true }, enabled = !busy.value) { Text("Confirm Pairing") }
            }
            // Clearing the candidate hides this block. This button is not gated on the busy flag.
            if (pairing.optString("status") == "EXPIRED") OutlinedButton({ candidate.value = null }) { Text("Generate new code") }
        }
        OutlinedButton(onClick = onCheck, enabled = !busy.value) { Text("Check Status (Test)") }
        if (deployment.optString("state") == "STAGING") {
            Text("The next step enables ONE owner-operated Production payment. It does not create an order or charge a card.")
            // Missing testArmed or testUsed flags read as false, so the button stays enabled until
            // the deployment reports either flag.
            Button({ pinAction.value = "CONTROLLED_TEST" }, enabled = !busy.value && !deployment.optBoolean("testArmed") && !deployment.optBoolean("testUsed")) { Text("Prepare one owner Controlled Test") }
            Row { Checkbox(kitchen.value, { kitchen.value = it }); Text("Owner verified kitchen / sticky label") }
            Row { Checkbox(pickup.value, { pickup.value = it }); Text("Owner verified pickup ticket (if enabled)") }
            // Only the kitchen checkbox gates activation. The pickup checkbox does not affect this
            // button.
            Button({ pinAction.value = "ACTIVATE" }, enabled = !busy.value && kitchen.value) { Text("Activate Present Day") }
        }
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Shows the latest step result or error text written to the shared message.
        if (message.value.isNotBlank()) Text(message.value)
    }
}
