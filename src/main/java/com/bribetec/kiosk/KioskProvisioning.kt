/*
 * Drives the operator screens for startup readiness and for device provisioning: registering an
 * unmanaged device, choosing a location, pairing, confirming and replacing a terminal, and
 * PIN-confirmed actions. ProvisioningSection keeps its UI state in remembered MutableState holders
 * and does its network work through the api callback inside runProvisioning. Failures there mark
 * the configuration state unavailable and are reported to the connectivity controller. Responses
 * flow into DeviceConfigurationState through acceptDeployment and acceptTerminal, while the
 * pending pairing lives in candidate and is polled until it settles. Sensitive actions pass the
 * local PIN store first and then a backend operator confirmation.
 */
package com.bribetec.kiosk

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * && binds tighter than ||, so ACTIVE permits entry whatever testArmed is, and STAGING permits it
 * only when testArmed is true. For example, ("STAGING", false) gives false, and every other state
 * gives false.
 */
internal fun customerEntryPermitted(state: String, testArmed: Boolean): Boolean =
    state == "ACTIVE" || state == "STAGING" && testArmed

@Composable
internal fun StartupPreflight(
    readiness: StartupReadiness,
    onRetry: () -> Unit,
    onOperator: () -> Unit,
    detail: String = ""
) {
    Text("Kiosk startup", style = MaterialTheme.typography.headlineLarge)
    Text(readiness.message)
    if (detail.isNotBlank()) Text(detail)
    // Network and internet are compared with true, so a null value shows as not ready. The
    // maintenance row is inverted and is ready only when maintenance is off. A not-ready row shows
    // Checking while a check runs. Otherwise it shows the specific reason for the terminal and
    // configuration rows, or a generic Not ready.
    listOf(
        "Network" to (readiness.network == true),
        "Internet (diagnostic)" to (readiness.internet == true),
        "ExampleCo API" to readiness.backend,
        "Enrollment" to readiness.enrollment,
        "Configuration" to readiness.configuration,
        "Terminal assignment" to readiness.assignment,
        "Terminal status" to readiness.terminal,
        "Menu cache" to readiness.menu,
        "Customer assets" to readiness.assets,
        "Lifecycle / controlled test" to readiness.permitted,
        "Maintenance OFF" to !readiness.maintenance
    ).forEach { (name, ready) ->
        Text("${if (ready) "✓" else "•"} $name — ${
            if (ready) "Ready" else when {
                readiness.checking -> "Checking"
                name == "Terminal status" -> readiness.terminalReason
                name == "Configuration" -> readiness.configurationReason
                else -> "Not ready"
            }
        }")
    }
    // The printer is reported apart from the list; when disabled it reads as optional and shows no
    // failure reason.
    Text("Local printer — ${if (!readiness.printerEnabled) "Disabled (optional)" else if (readiness.printer) "Ready" else readiness.printerReason}")
    if (readiness.checking) CircularProgressIndicator()
    // Retry is disabled while checking, but the operator button below stays enabled at all times.
    Button(onRetry, Modifier.fillMaxWidth().height(64.dp), enabled = !readiness.checking) {
        Text("Retry / Refresh")
    }
    OutlinedButton(onOperator, Modifier.fillMaxWidth().height(64.dp)) {
        Text("Operator Control — available after startup")
    }
}

@Composable
internal fun ProvisioningSection(
    deviceName: String,
    pinStore: OperatorPinStore,
    state: DeviceConfigurationState,
    connectivity: ConnectivityController,
    readiness: () -> org.json.JSONObject,
    api: suspend (String, String, org.json.JSONObject?) -> org.json.JSONObject,
    onCheck: () -> Unit,
    onSync: () -> Unit
) {
    val context = LocalContext.current
    val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
    val scope = rememberCoroutineScope()
    val deployment = state.deployment
    // Each value is kept both as a MutableState holder and as a delegated var. This function reads
    // and writes the var directly, and the holder itself is passed to ProvisioningChecklist and
    // confirmOperatorAction, so all of them share one state.
    val busyState = remember { mutableStateOf(false) }; var busy by busyState
    val messageState = remember { mutableStateOf("") }; var message by messageState
    val candidateState = remember { mutableStateOf<org.json.JSONObject?>(null) }; var candidate by candidateState
    val locationsState = remember { mutableStateOf<List<org.json.JSONObject>>(emptyList()) }; var locations by locationsState
    val selectedLocationState = remember { mutableStateOf<org.json.JSONObject?>(null) }; var selectedLocation by selectedLocationState
    val confirmCandidateState = remember { mutableStateOf(false) }; var confirmCandidate by confirmCandidateState
    val replaceReviewState = remember { mutableStateOf(false) }; var replaceReview by replaceReviewState
    val pinActionState = remember { mutableStateOf("") }; var pinAction by pinActionState
    var pinVisible by remember { mutableStateOf(false) }
    var pinFailed by remember { mutableStateOf(false) }
    // These two flags are not read here; they are only passed on to ProvisioningChecklist and
    // confirmOperatorAction.
    val kitchen = remember { mutableStateOf(false) }
    val pickup = remember { mutableStateOf(false) }
    val secondsState = remember { mutableIntStateOf(0) }; var seconds by secondsState
    // Reloads the deployment first and the terminal second, then the pending pairing, but only for
    // a managed deployment. A response without a pairing object sets candidate to null, which
    // hides the pairing panel and ends the polling loop.
    suspend fun refresh() {
        state.acceptDeployment(api("/device/deployment", "GET", null))
        state.acceptTerminal(api("/device/terminal", "GET", null))
        if (state.deployment.optBoolean("managed"))
            candidate = api("/device/terminal/pending", "GET", null).optJSONObject("pairing")
    }

    // getJSONArray throws when the response lacks locations. The selection prefers the location
    // whose id matches the deployment's locationId, falls back to the only entry when exactly one
    // exists, and otherwise is null. For example, two locations with no match leave nothing
    // selected.
    suspend fun loadLocations() {
        val result = api("/device/provision/locations", "GET", null).getJSONArray("locations")
        locations = (0 until result.length()).map { result.getJSONObject(it) }
        selectedLocation = locations.firstOrNull { it.optString("id") == state.deployment.optString("locationId") }
            ?: locations.singleOrNull()
    }

    // Shared runner for provisioning calls. It sets busy and clears the message before the block,
    // and resets busy in finally even on failure.
    fun runProvisioning(block: suspend () -> Unit) {
        scope.launch {
            busy = true
            message = ""
            try { block() }
            catch (error: Exception) {
                // Cancellation is rethrown so that leaving composition is not reported as a
                // connectivity failure. Any other exception marks the state unavailable, notifies
                // the connectivity controller and shows the derived message.
                if (error is CancellationException) throw error
                state.unavailable(connectivityError(error, connectivity.value))
                connectivity.failed(error)
                message = connectivityError(error, connectivity.value)
            } finally { busy = false }
        }
    }

    fun beginPair(replace: Boolean, confirmation: String? = null) {
        // Returns silently, with no message, when the state says pairing is not allowed for the
        // current backend readiness.
        if (!state.canPair(connectivity.value.backendReady)) return
        runProvisioning {
            // Each call sends a fresh random requestKey; the confirmation is added only when one
            // is given.
            val request = org.json.JSONObject().put("requestKey", UUID.randomUUID().toString()).put("replace", replace)
            if (confirmation != null) request.put("confirmation", confirmation)
            candidate = api("/device/terminal/pair", "POST", request)
        }
    }

    // Runs once when the section enters composition: a forced connectivity check, a refresh and,
    // for a managed deployment, the location list. Errors are handled as in runProvisioning but
    // leave busy untouched.
    LaunchedEffect(Unit) {
        try { connectivity.check(true); refresh(); if (state.deployment.optBoolean("managed")) loadLocations() }
        catch (error: Exception) {
            if (error is CancellationException) throw error
            state.unavailable(connectivityError(error, connectivity.value))
            connectivity.failed(error)
            message = connectivityError(error, connectivity.value)
        }
    }
    // Poll the pending pairing until it is paired or expired.
    LaunchedEffect(candidate?.optString("pairingId")) {
        while (true) {
            val pairing = candidate ?: break
            // Remaining seconds until pairBy, truncated and clamped at zero. For example, a pairBy
            // 90.7 s ahead gives 90, a past time gives 0, and an unparsable value also gives 0.
            seconds = try {
                ((Instant.parse(pairing.optString("pairBy")).toEpochMilli() - System.currentTimeMillis()) / 1000).coerceAtLeast(0).toInt()
            } catch (_: Throwable) { 0 }
            // Settled pairings stop the loop. Because the effect is keyed on pairingId, a new
            // pairing restarts it, while status updates with the same id are picked up when the
            // loop reads candidate again.
            if (pairing.optString("status") in setOf("PAIRED", "EXPIRED")) break
            kotlinx.coroutines.delay(3_000)
            // A failed status poll keeps the previous candidate, and the loop tries again after
            // the next delay.
            try { candidate = api("/device/terminal/pair/${pairing.getString("pairingId")}", "GET", null) }
            catch (error: Exception) {
                if (error is CancellationException) throw error
                message = "Waiting for Square pairing status; Retry / Refresh is available."
            }
        }
    }

    OperatorSection("Device Provisioning / Square Terminal") {
        val terminal = state.terminal
        if (!deployment.optBoolean("managed")) {
            Text("State: Standalone Device")
            Text("Device: ${deviceName.ifBlank { "Kiosk ${android.os.Build.MODEL}" }}")
            Text("Registration requires a ExampleCo enrollment code; Customer Kiosk mode cannot start without deployment, configuration, assignment, and lifecycle success.")
            var code by remember { mutableStateOf("") }
            // Input is cut to eight characters and upper-cased as it is typed.
            OutlinedTextField(code, { code = it.take(8).uppercase() }, label = { Text("Enrollment code") }, singleLine = true)
            TouchButton("Register Device") {
                runProvisioning {
                    // Registration sends the code, a device name (falling back to the build model
                    // when blank) and a fresh requestKey. onCheck runs only after the returned
                    // deployment is accepted.
                    connectivity.check(true)
                    state.acceptDeployment(api("/device/deployment/register", "POST", org.json.JSONObject()
                        .put("enrollmentCode", code).put("deviceName", deviceName.ifBlank { "Kiosk ${android.os.Build.MODEL}" })
                        .put("requestKey", UUID.randomUUID().toString())))
                    onCheck()
                }
            }
        } else {
            Text("Organisation: ${deployment.optString("organizationName")}")
            Text("Location: ${deployment.optString("locationName")} ${deployment.optString("locationId")}")
            Text("Kiosk: ${deviceName.ifBlank { "Kiosk ${android.os.Build.MODEL}" }}")
            ProvisioningIdentity("Backend API", terminal.optString("backendEnvironment"), terminal.optString("backendBuild"), terminal.optString("backendCommit"), terminal.optString("backendApiVersion"))
            Text("Kiosk Android ${android.os.Build.VERSION.RELEASE} / API ${android.os.Build.VERSION.SDK_INT} · App ${packageInfo.versionName} (${packageInfo.versionCode})")
            ProvisioningStatus("Backend", state.backend.lowercase(), "Diagnostic; required for Operator PIN, pairing, rotation, and replacement.")
            ProvisioningStatus("Enrollment", terminal.optString("enrollmentState"), "Stored encrypted credential; sensitive values are never shown.")
            ProvisioningStatus("Configuration", terminal.optString("configurationState"), terminal.optString("configurationReason"))
            ProvisioningStatus("Terminal status", terminal.optString("terminalState"), terminal.optString("terminalReason"))
            Text("Assignment ID: ${Redaction.identifier(terminal.optString("assignedTerminal"))}")
            Text("Internet is diagnostic only; verified backend reachability is required for Operator PIN protection.")
            LocationSelector(locations, selectedLocation) { selectedLocation = it }
            // The recovery text prefers the configuration reason, then the terminal reason, then a
            // generic line.
            if (state.enrollment in setOf("COMPROMISED", "REVOKED") || state.configuration == "MALFORMED" || state.assignment == "CONFLICT" || state.assignment == "DROPPED") Text(terminal.optString("configurationReason").ifBlank { terminal.optString("terminalReason").ifBlank { "Operator recovery is required before kiosk use." } })
            OperatorActionGrid(maxColumns = 3) {
                TouchButton(if (busy) "Working…" else "Refresh") { onCheck(); runProvisioning { refresh() } }
                TouchButton("Open Logs") { onSync() }
                TouchButton(if (busy) "Working…" else "Use Selected Location") {
                    runProvisioning {
                        // Needs a selected location: with none, the !! throws inside
                        // runProvisioning and the error path sets the message. After the location
                        // change, the terminal and then the pending pairing are reloaded.
                        state.acceptDeployment(api("/device/deployment/location", "PATCH", org.json.JSONObject()
                            .put("locationId", selectedLocation!!.getString("id"))
                            .put("requestKey", UUID.randomUUID().toString())))
                        state.acceptTerminal(api("/device/terminal", "GET", null))
                        candidate = api("/device/terminal/pending", "GET", null).optJSONObject("pairing")
                    }
                }
                TouchButton("Pair or Reconnect") {
                    beginPair(replace = false)
                }
                TouchButton({ if (deployment.optBoolean("replacementRequired")) "Replacement Required" else "Replace Terminal" }, role = TouchRole.Danger) { replaceReview = true }
                Unit
            }
            candidate?.let { pairing ->
                Text("${pairing.optString("terminalName")} · ${pairing.optString("terminalStatus")}")
                Text("Robot IDLE: ${pairing.optString("robotIdleText")}")
                Text("Pairing code: ${pairing.optString("pairingCode")} · Expires ${seconds}s")
                TouchButton("Review Assignment") { confirmCandidate = true }
            }
            if (busy) CircularProgressIndicator()
            if (message.isNotBlank()) { Text(message); Text(state.customerMessage) }
            // The checklist receives the same state holders plus the runner, pairing and location
            // functions. Its actions therefore share busy, message, candidate and dialog state
            // with this section.
            ProvisioningChecklist(deviceName, deployment, packageInfo, state, connectivity, api, onCheck, onSync, selectedLocationState, locationsState, busyState, messageState, candidateState, replaceReviewState, secondsState, confirmCandidateState, pinActionState, kitchen, pickup, ::runProvisioning, { beginPair(it) }, ::loadLocations)
        }
    }
    if (confirmCandidate) {
        AlertDialog(onDismissRequest = { confirmCandidate = false }, confirmButton = {
            TouchButton(if (busy) "Confirming…" else "Confirm Exclusive Assignment", enabled = !busy && candidate?.optString("status") == "APPROVED") {
                runProvisioning {
                    candidate = api("/device/terminal/pair/${candidate!!.getString("pairingId")}/confirm", "POST", org.json.JSONObject())
                    state.acceptTerminal(candidate!!)
                    // The dialog closes only after the confirm call and acceptTerminal succeed; on
                    // failure it stays open and the error message is set.
                    confirmCandidate = false
                }
            }
        }, dismissButton = { TextButton({ confirmCandidate = false }) { Text("Cancel") } },
            title = { Text("Confirm Terminal Assignment") },
            text = { Text("Kiosk: $deviceName\nLocation: ${deployment.optString("locationName")} ${candidate?.optString("locationId")}\nTerminal: ${candidate?.optString("terminalId")}\nAssignment is exclusive to this kiosk.") })
    }
    if (replaceReview) {
        // Review only opens the PIN prompt with action REPLACE_TERMINAL. The replacement request
        // itself is sent after both PIN and backend confirmation.
        AlertDialog(onDismissRequest = { replaceReview = false }, confirmButton = {
            val canReplace = state.canReplace(connectivity.value.backendReady)
            Button({ replaceReview = false; pinAction = "REPLACE_TERMINAL" }, enabled = canReplace) {
                Text("Review Replacement")
            }
        }, dismissButton = { TextButton({ replaceReview = false }) { Text("Cancel") } },
            title = { Text("Replace Terminal") },
            text = { Text("Current Terminal: ${state.assignedId}\nA replacement requires a fresh Operator PIN and a reachable backend.") })
    }
    // A wrong local PIN returns false without any network call. A correct one returns true at
    // once, while the backend confirmation and the action continue in the background.
    if (pinAction.isNotBlank()) OperatorNumericPin("Confirm $pinAction", onCancel = { pinAction = "" }) { entry ->
        if (!pinStore.verify(entry)) false else {
            // The action is copied before pinAction is cleared, because clearing it closes the
            // prompt and the coroutine still needs to know which action was confirmed.
            val action = pinAction
            pinAction = ""
            runProvisioning {
                connectivity.check(true)
                // The nonce comes from the readiness snapshot read after the forced connectivity
                // check.
                val nonce = readiness().optString("operatorPinNonce")
                val confirmation = api("/device/operator-confirmation", "POST", org.json.JSONObject()
                    .put("action", action).put("releaseId", "").put("nonce", nonce))
                // Only the backend's verified flag lets an action run; a false result sets
                // pinFailed and runs nothing.
                pinVisible = confirmation.optBoolean("verified"); pinFailed = !pinVisible
                // The controlled test and activation go to confirmOperatorAction; any other action
                // than the named ones rotates the credential and then reloads the terminal.
                if (pinVisible) when (action) {
                    "REPLACE_TERMINAL" -> candidate = api("/device/terminal/pair", "POST", org.json.JSONObject().put("requestKey", UUID.randomUUID().toString()).put("replace", true).put("confirmation", confirmation.getString("confirmation")))
                    "CONTROLLED_TEST", "ACTIVATE" -> confirmOperatorAction(api, action, state, connectivity, readiness, candidateState, kitchen, pickup, messageState)
                    "RETRY_DROPPED" -> { candidate = api("/device/terminal/retry-current", "POST", org.json.JSONObject().put("requestKey", UUID.randomUUID().toString())); state.acceptTerminal(candidate!!) }
                    else -> { state.acceptDeployment(api("/device/credential/rotate", "POST", org.json.JSONObject().put("requestKey", UUID.randomUUID().toString()).put("confirmation", confirmation.getString("confirmation")))); state.acceptTerminal(api("/device/terminal", "GET", null)) }
                }
            }
            true
        }
    }
}
