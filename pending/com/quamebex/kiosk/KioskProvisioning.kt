/*
 * Decides when customer entry is allowed, shows the startup readiness checklist, and provides the
 * operator screen for Square Terminal pairing and printer settings. ProvisioningSection keeps its
 * working data in remembered Compose state, loads deployment, terminal and location data once when
 * it enters composition, and then polls any active pairing every three seconds until it is paired
 * or expired. Every button action goes through run, which marks the section busy and turns any
 * failure into a connectivity error on both the state object and the connectivity controller.
 * Replace, printer retry and printer save only record an action name in pending. That opens the
 * operator PIN pad, and the action runs only after the PIN is verified.
 */
package com.quamebex.kiosk

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * An ACTIVE state always allows entry, and STAGING allows it only while a test is armed. For
 * example, ("STAGING", false) gives false, and any other state gives false.
 */
fun customerEntryPermitted(state: String, testArmed: Boolean) =
    state == "ACTIVE" || (state == "STAGING" && testArmed)

@Composable
fun StartupPreflight(
    readiness: StartupReadiness,
    onRetry: () -> Unit,
    onOperator: () -> Unit,
    syncMessage: String = ""
) {
    Text("Kiosk startup", style = MaterialTheme.typography.headlineLarge)
    Text(readiness.message)
    if (syncMessage.isNotBlank()) Text(syncMessage)
    listOf(
        "Backend" to readiness.backend,
        "Enrollment" to readiness.enrollment,
        "Configuration" to readiness.configuration,
        "Terminal assignment" to readiness.assignment,
        "Terminal status" to readiness.terminal,
        "Menu cache" to readiness.menu,
        "Customer assets" to readiness.assets,
        "Lifecycle / controlled test" to readiness.permitted
    ).forEach { (label, ok) ->
        val reason = if (ok) "Ready" else if (readiness.checking) "Checking" else when (label) {
            "Terminal status" -> readiness.terminalReason
            "Configuration" -> readiness.configurationReason
            else -> "Not ready"
        }
        Text("${if (ok) "✓" else "•"} $label — $reason")
    }
    // The printer is kept out of the checklist because it is optional. When it is disabled, the
    // line says so whatever the printer flag holds.
    Text(
        "Local printer — " +
            if (!readiness.printerEnabled) "Disabled (optional)"
            else if (readiness.printer) "Ready" else readiness.printerReason
    )
    if (readiness.checking) CircularProgressIndicator()
    // Retry is blocked during a check so that a second refresh cannot overlap the running one.
    Button(onRetry, enabled = !readiness.checking, modifier = Modifier.fillMaxWidth().height(64.dp)) { Text("Retry / Refresh") }
    OutlinedButton(onOperator, modifier = Modifier.fillMaxWidth().height(64.dp)) { Text("Operator settings") }
}

@Composable
fun ProvisioningSection(
    deviceName: String,
    pinStore: OperatorPinStore,
    state: DeviceConfigurationState,
    connectivity: ConnectivityController,
    readiness: () -> JSONObject,
    api: suspend (String, String, JSONObject?) -> JSONObject,
    onCheck: () -> Unit,
    onSync: () -> Unit
) {
    val context = LocalContext.current
    // Package info is read only for the version name shown in the header.
    val installed = context.packageManager
        .getPackageInfo(context.packageName, 0)
    val scope = rememberCoroutineScope()
    val deployment = state.deployment
    val terminal = state.terminal
    var replaceDialog by remember { mutableStateOf(false) }
    var locations by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var selectedLocation by remember { mutableStateOf<JSONObject?>(null) }
    var candidate by remember { mutableStateOf<JSONObject?>(null) }
    var running by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var pairConfirmation by remember { mutableStateOf(false) }
    var pending by remember { mutableStateOf("") }
    // Both receipt toggles are set only once, from configuration.printServer in the readiness
    // JSON. A missing object or flag starts the toggle as off.
    var printerKitchen by remember { mutableStateOf(readiness().optJSONObject("configuration")?.optJSONObject("printServer")?.optBoolean("kitchenReceipt") == true) }
    var printerPickup by remember { mutableStateOf(readiness().optJSONObject("configuration")?.optJSONObject("printServer")?.optBoolean("customerReceipt") == true) }
    var countdown by remember { mutableIntStateOf(0) }

    // Reloads deployment and terminal state, then any pending pairing for managed deployments.
    suspend fun refresh() {
        // The deployment is stored before the managed flag is read, so the check uses the fresh
        // value. Unmanaged deployments never query for a pending pairing.
        state.acceptDeployment(api("/device/deployment", "GET", null))
        state.acceptTerminal(api("/device/terminal", "GET", null))
        if (!state.deployment.optBoolean("managed")) return
        candidate = api("/device/terminal/pending", "GET", null).optJSONObject("pairing")
    }

    suspend fun loadLocations() {
        val rows = api("/device/provision/locations", "GET", null).getJSONArray("locations")
        locations = (0 until rows.length()).map { rows.getJSONObject(it) }
        // The location that matches the deployment's locationId is preferred. Failing that, the
        // list's only entry is used. With zero or several entries and no match, nothing is
        // selected.
        selectedLocation = locations.firstOrNull {
            it.optString("id") == state.deployment.optString("locationId")
        } ?: locations.singleOrNull()
    }

    // Runs an operator action while marking the section busy; failures are reported as connectivity errors.
    fun run(block: suspend () -> Unit) {
        // The body runs on the composition's scope, so it is cancelled when the section leaves
        // composition.
        scope.launch {
            running = true
            error = ""
            try {
                block()
            } catch (unexpected: Exception) {
                // Cancellation is rethrown so that leaving the screen stops the coroutine instead
                // of being reported as a connectivity failure.
                if (unexpected is CancellationException) throw unexpected
                state.unavailable(connectivityError(unexpected, connectivity.value))
                connectivity.failed(unexpected)
                error = connectivityError(unexpected, connectivity.value)
            } finally {
                running = false
            }
        }
    }

    fun beginPair(replace: Boolean, confirmation: String? = null) {
        // This guard runs before run, so a refused pair never sets the busy flag or clears the
        // error.
        if (!state.canPair(connectivity.value.backendReady)) return
        run {
            // Pairing takes the deployment's location, so the selected one is saved first.
            selectedLocation?.let { state.acceptDeployment(api("/device/provision/location", "POST", JSONObject().put("locationId", it.getString("id")))) }
            // Each request gets a new random requestKey, so every button press is a distinct
            // request.
            val body = JSONObject().put("requestKey", UUID.randomUUID().toString()).put("replace", replace)
            if (confirmation != null) body.put("confirmation", confirmation)
            candidate = api("/device/terminal/pair", "POST", body)
        }
    }

    // This runs once per entry into composition. A failure here is reported like run's failures
    // but does not touch the busy flag.
    LaunchedEffect(Unit) {
        try {
            connectivity.check(true)
            refresh()
            if (state.deployment.optBoolean("managed")) {
                // Locations are fetched only for managed deployments, so unmanaged ones show no
                // location buttons.
                loadLocations()
            }
        } catch (unexpected: Exception) {
            if (unexpected is CancellationException) throw unexpected
            state.unavailable(connectivityError(unexpected, connectivity.value))
            connectivity.failed(unexpected)
            error = connectivityError(unexpected, connectivity.value)
        }
    }
    // The effect is keyed on the pairingId, so a new pairing restarts polling and status changes
    // within the same pairing do not.
    LaunchedEffect(candidate?.optString("pairingId")) {
        while (candidate != null) {
            val pair = candidate!!
            val expires = runCatching {
                Instant.parse(pair.optString("pairBy")).toEpochMilli()
            }.getOrDefault(0L)
            // Seconds left until pairBy, floored and never negative. For example, a pairBy 90.5 s
            // ahead gives 90. An unparsable pairBy becomes 0, which shows 0.
            countdown = ((expires - System.currentTimeMillis()) / 1000).coerceAtLeast(0).toInt()
            val status = pair.optString("status")
            // PAIRED and EXPIRED are final states, so polling stops there. Any other status is
            // fetched again after three seconds.
            if (status in setOf("PAIRED", "EXPIRED")) break
            delay(3000)
            try {
                candidate = api("/device/terminal/pair/${pair.getString("pairingId")}", "GET", null)
            } catch (unexpected: Exception) {
                if (unexpected is CancellationException) throw unexpected
                // A failed poll leaves candidate unchanged, so the loop tries again on its next
                // pass.
                error = "Waiting for Square pairing status; Retry / Refresh is available."
            }
        }
    }

    OperatorSection("Device Provisioning / Square Terminal") {
        Text("Kiosk: $deviceName · App ${installed.versionName}")
        Text("Location: ${deployment.optString("locationName")}")
        locations.forEach { location ->
            OutlinedButton({ selectedLocation = location }, enabled = !running) {
                // Identity comparison marks the selected object from the current list. Reloading
                // the list produces new objects.
                Text((if (location === selectedLocation) "✓ " else "") + location.optString("name"))
            }
        }
        candidate?.let {
            Text("Pairing ${it.optString("status")} — ${countdown}s remaining")
            if (it.optString("status") == "PAIRED") {
                // Review appears only once the terminal reports PAIRED. It opens the
                // exclusive-mapping confirmation dialog.
                Button({ pairConfirmation = true }, enabled = !running) { Text("Review pairing") }
            }
        }
        Button({ beginPair(false) }, enabled = !running) { Text("Pair Square Terminal") }
        OutlinedButton({ replaceDialog = true }, enabled = !running) { Text("Replace Terminal") }
        // Printer retry and both switches only set pending, which opens the PIN pad. The switch
        // values change at once, and the save waits for the PIN.
        OutlinedButton({ pending = "RETRY_PRINTER" }, enabled = !running) { Text("Retry printer") }
        Row {
            Text("Kitchen receipt")
            Switch(printerKitchen, { printerKitchen = it; pending = "SAVE_PRINTER" })
        }
        Row {
            Text("Pickup receipt")
            Switch(printerPickup, { printerPickup = it; pending = "SAVE_PRINTER" })
        }
        OutlinedButton(onCheck) { Text("Check connectivity") }
        OutlinedButton(onSync) { Text("Sync") }
        if (running) CircularProgressIndicator()
        if (error.isNotBlank()) Text(error)
    }
    if (pairConfirmation) AlertDialog(
        onDismissRequest = { pairConfirmation = false },
        confirmButton = { Button({
            // The dialog closes before the request starts. The confirmation token is built from
            // the candidate's locationId.
            pairConfirmation = false; run {
                candidate = api("/device/terminal/pair", "POST", JSONObject()
                    .put("requestKey", UUID.randomUUID().toString())
                    .put("confirmation", "CONFIRM_PAIR_${candidate?.optString("locationId")}"))
        } }) { Text("Confirm pairing") } },
        dismissButton = { TextButton({ pairConfirmation = false }) { Text("Cancel") } },
        title = { Text("Confirm exclusive Square mapping") },
        text = { Text("Kiosk: $deviceName\nLocation: ${deployment.optString("locationName")} ${candidate?.optString("locationId")}\nTerminal: ${candidate?.optString("terminalId")}\nAssignment is exclusive to this kiosk.") })
    // This dialog only moves the flow on to the PIN pad. Its button is disabled when the state
    // refuses replacement with the current backend readiness.
    if (replaceDialog) AlertDialog(onDismissRequest = { replaceDialog = false }, confirmButton = {
        Button({ replaceDialog = false; pending = "REPLACE_TERMINAL" },
            enabled = state.canReplace(connectivity.value.backendReady)) { Text("Continue to Operator PIN") }
    }, dismissButton = { TextButton({ replaceDialog = false }) { Text("Cancel") } },
        title = { Text("Replace kiosk Terminal mapping") },
        text = { Text("Current Terminal: ${state.assignedId}\nA replacement requires a fresh Operator PIN and a reachable backend.") })
    if (pending.isNotBlank()) OperatorNumericPin("Confirm $pending",
        onCancel = { pending = "" },
        onPinComplete = { pin ->
            val ok = pinStore.verify(pin)
            if (ok) { val action = pending; pending = ""
                run {
                    when (action) {
                        "REQUEST_PAIR" -> {
                            // Each action checks its guard again after the PIN, because
                            // connectivity may have changed while the pad was open.
                            if (!state.canPair(connectivity.value.backendReady)) return@run
                            candidate = api("/device/terminal/pair", "POST", JSONObject().put("requestKey", UUID.randomUUID().toString()).put("replace", false))
                        }
                        "REPLACE_TERMINAL" -> {
                            if (!state.canReplace(connectivity.value.backendReady)) return@run
                            // As in beginPair, the selected location is saved before the
                            // replacement pairing is requested.
                            selectedLocation?.let { state.acceptDeployment(api("/device/provision/location", "POST", JSONObject().put("locationId", it.getString("id")))) }
                            candidate = api("/device/terminal/pair", "POST", JSONObject().put("requestKey", UUID.randomUUID().toString()).put("replace", true))
                        }
                        "RETRY_PRINTER" -> {
                            if (!state.canRetryPrinter(connectivity.value.backendReady)) return@run
                            api("/device/print/retry", "POST", JSONObject().put("requestKey", UUID.randomUUID().toString()).put("operatorConfirmed", true))
                            // The confirmation is shown through the error text because that is the
                            // only message line the section has.
                            error = "Operator-initiated reprint count was incremented."
                        }
                        "SAVE_PRINTER" -> {
                            val body = JSONObject().put(
                                "printServer",
                                JSONObject(
                                    readiness()["configuration"].let {
                                        // Serialising and parsing again builds a separate copy, so
                                        // putting the toggles into it does not change the
                                        // readiness object. A missing printServer throws, and run
                                        // reports that.
                                        if (it is JSONObject) it.toString() else JSONObject().toString()
                                    }
                                ).getJSONObject("printServer").put("kitchenReceipt", printerKitchen)
                                    .put("customerReceipt", printerPickup)
                            )
                            api("/device/configuration", "PATCH", body)
                            // After the PATCH, a fresh check must report the configuration as
                            // loaded. If it does not, kotlin.error throws, and run reports it like
                            // any other failure.
                            if (!connectivity.check(true).configurationLoaded) kotlin.error("Staged printer preference was not accepted.")
                        }
                    }
                }
            }
            ok
        })
}
