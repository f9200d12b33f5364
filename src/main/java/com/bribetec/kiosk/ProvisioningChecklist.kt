/*
 * Renders a kiosk provisioning checklist inside a Column: deployment and APK details, location
 * choice and confirmation, menu sync, terminal pairing, and the one-time production test and
 * activation while staging. The caller owns every MutableState passed in; the composable reads
 * them for display and writes them only from click handlers. Suspend work such as API calls and
 * location loading goes through run. Steps that need a PIN or a review dialog are not carried out
 * here; they only set pinAction, replaceReview or confirmCandidate for the caller to act on.
 */
package com.bribetec.kiosk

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
import org.json.JSONObject

@Composable
internal fun ColumnScope.ProvisioningChecklist(
    deviceName: String,
    deployment: JSONObject,
    installed: PackageInfo,
    state: DeviceConfigurationState,
    connectivity: ConnectivityController,
    api: suspend (String, String, JSONObject?) -> JSONObject,
    onCheck: () -> Unit,
    onSync: () -> Unit,
    selectedLocation: MutableState<JSONObject?>,
    locations: MutableState<List<JSONObject>>,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    candidate: MutableState<JSONObject?>,
    replaceReview: MutableState<Boolean>,
    seconds: MutableIntState,
    confirmCandidate: MutableState<Boolean>,
    pinAction: MutableState<String>,
    kitchen: MutableState<Boolean>,
    pickup: MutableState<Boolean>,
    run: (suspend () -> Unit) -> Unit,
    beginPair: (replace: Boolean) -> Unit,
    loadLocations: suspend () -> Unit,
) {
    // Missing deployment keys fall back to SETUP and STAGING, so a fresh deployment object still
    // shows a readable header.
    Text(
        "$deviceName · ${deployment.optString("state", "SETUP")} · ${deployment.optString("channel", "STAGING")}",
        style = MaterialTheme.typography.titleLarge,
    )
    Text(
        "1. Device name / order prefix above\n2. Location\n" +
            "3. Sync menu / assets\n4. Configure and test Local Printer below\n5. Pair Terminal\n" +
            "6. Preflight → one owner test → activate",
    )
    Text(
        "Runtime backend: ${deployment.optString("runtimeEnvironment", "Unknown")} · " +
            "Release channel: ${deployment.optString("channel", "Unknown")}",
    )
    Text("Installed APK ${installed.versionName} (code ${installed.longVersionCode})")
    // The update flag compares version codes as longs, so recommended 42 against installed 41
    // shows Yes, while equal codes or a missing key (optLong gives 0) show No; the URL is
    // displayed, not opened.
    deployment.optJSONObject("recommended")?.let { recommended ->
        Text(
            "Recommended APK ${recommended.optString("version")} (code ${recommended.optInt("version_code")})\n" +
                "Update available: ${if (recommended.optLong("version_code") > installed.longVersionCode) "Yes" else "No"}\n" +
                recommended.optString("url") + "\nInstallation and promotion are manual.",
        )
    }
    // A selected location takes precedence over the deployment's stored name and id; with no
    // selection, locationName and locationId from the deployment are shown.
    Text(
        "Selected Location:\n" +
            (selectedLocation.value?.optString("name") ?: deployment.optString("locationName")) +
            "\n" + (selectedLocation.value?.optString("id") ?: deployment.optString("locationId")),
    )
    Text(
        "Configuration — " +
            if (state.locationConfirmed) "Ready · Location confirmed"
            else "Confirm location",
    )
    // Location controls are disabled once the deployment state is ACTIVE, so the location cannot
    // be changed after activation.
    OutlinedButton(
        onClick = {
            run {
                loadLocations()
            }
        },
        enabled = !busy.value && deployment.optString("state") != "ACTIVE",
    ) { Text("Refresh locations") }
    // The picker appears only when there are two or more locations; with zero or one, no location
    // buttons are drawn.
    if (locations.value.size > 1) locations.value.forEach { location ->
        OutlinedButton(
            onClick = { selectedLocation.value = location },
            enabled = !busy.value && deployment.optString("state") != "ACTIVE",
        ) {
            // JSONObject does not override equals, so the Selected marker appears only when the
            // stored selection is the same instance as the list entry; a reloaded list drops it.
            Text(
                "${if (selectedLocation.value == location) "Selected · " else ""}" +
                    location.optString("name"),
            )
        }
    }
    if (!state.locationConfirmed) {
        Button(
            onClick = {
                run {
                    // The message is read from statusLabel only after confirmLocation returns, so
                    // it reflects the state after confirmation.
                    confirmLocation(state, api, onCheck, selectedLocation, message)
                    message.value = state.statusLabel
                }
            },
            enabled =
                !busy.value && connectivity.value.backendReady &&
                    selectedLocation.value != null &&
                    deployment.optString("state") != "ACTIVE",
        ) { Text("Confirm selected Location") }
    }
    OutlinedButton(
        onClick = onSync,
        enabled = !busy.value,
    ) { Text("Sync menu / assets for the local kiosk") }
    // A blank assignedId reads as No Terminal assigned only after this session has confirmed the
    // assignment; otherwise it says not yet verified. lastOnline is treated as epoch milliseconds,
    // and 0 shows Not recorded.
    Text(
        "Assigned Terminal: ${state.assignedId.ifBlank { if (state.assignmentConfirmedThisSession) "No Terminal assigned" else "Assignment not yet verified" }}\n" +
            "Serial: ${state.serial}\n" +
            "Status: ${if (connectivity.value.backendReady) state.statusLabel else "Unknown — kiosk server unavailable; using last known assignment"}\n" +
            "Last confirmed online: ${if (state.lastOnline > 0L) DateFormat.getDateTimeInstance().format(Date(state.lastOnline)) else "Not recorded"}",
    )
    // A new pairing is offered only when the absence of a terminal was confirmed this session, not
    // when it comes from last known state.
    if (state.assignedId.isBlank() && state.assignmentConfirmedThisSession) Button(
        onClick = {
            beginPair(false)
        },
        enabled = !busy.value && state.canPair(connectivity.value.backendReady),
    ) { Text("Generate Square pairing code") }
    OutlinedButton(
        onClick = { replaceReview.value = true },
        enabled = !busy.value && state.canReplace(connectivity.value.backendReady),
    ) { Text("Review Terminal replacement") }
    OutlinedButton(
        onClick = {
            run {
                // The device response updates state first; if it has no pairing object,
                // optJSONObject yields null and the candidate block disappears.
                val device = api("/device/me", "GET", null)
                state.acceptDevice(device)
                candidate.value = device.optJSONObject("pairing")
            }
        },
        enabled = !busy.value,
    ) { Text("Sync pairing candidate") }
    // seconds is only read here; whatever updates it drives the countdown shown next to the
    // expiry.
    candidate.value?.let { pairing ->
        Text(
            "Square device code: ${pairing.optString("code")}\n" +
                "${pairing.optString("status")} · expires ${pairing.optString("pairBy")} · ${seconds.intValue} seconds",
        )
        if (pairing.optString("status") == "PAIRED") {
            Text("Candidate Terminal: ${pairing.optString("terminalId")}")
            // This button only raises confirmCandidate; sending the pairing to the server is left
            // to the caller.
            Button(
                onClick = { confirmCandidate.value = true },
                enabled = !busy.value,
            ) { Text("Confirm this pairing to the kiosk server") }
        }
        // Clearing the candidate hides this block, so the operator can start a new pairing; it has
        // no busy guard.
        if (pairing.optString("status") == "EXPIRED") OutlinedButton(
            onClick = { candidate.value = null },
        ) { Text("The code expired; generate another") }
    }
    OutlinedButton(
        onClick = onCheck,
        enabled = !busy.value,
    ) { Text("Check kiosk server and Terminal status again") }
    // The production test and activation controls exist only while the deployment state is
    // STAGING.
    if (deployment.optString("state") == "STAGING") {
        Text("The next step enables ONE owner-operated Production payment. It does not create an order or charge a card.")
        // Arming is disabled once the test is armed or used, which limits it to a single run per
        // deployment.
        Button(
            onClick = { pinAction.value = "CONTROLLED_TEST" },
            enabled = !busy.value &&
                !deployment.optBoolean("testArmed") &&
                !deployment.optBoolean("testUsed"),
        ) { Text("Arm the one-time Production payment test") }
        Row {
            Checkbox(
                checked = kitchen.value,
                onCheckedChange = {
                    kitchen.value = it
                },
            )
            Text("Owner verified kitchen / sticky label")
        }
        Row {
            Checkbox(
                checked = pickup.value,
                onCheckedChange = {
                    pickup.value = it
                },
            )
            Text("Owner verified pickup ticket (if enabled)")
        }
        // Only the kitchen checkbox gates activation; the pickup checkbox is stored but does not
        // affect enabled.
        Button(
            onClick = { pinAction.value = "ACTIVATE" },
            enabled = !busy.value && kitchen.value,
        ) { Text("Activate production use now") }
    }
    // The progress bar and the message reflect whatever the caller and run put into busy and
    // message.
    if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
    if (message.value.isNotBlank()) Text(message.value)
}
