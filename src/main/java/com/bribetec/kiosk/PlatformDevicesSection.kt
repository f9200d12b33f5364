/*
 * Renders the operator's Square Terminal and lifecycle controls for one kiosk, and sends each
 * operator action as a JSON request that carries a binding built from the local config. The
 * composable first checks the config with platformOperatorContextReady and shows an empty section
 * if the check fails. Otherwise it loads a server view once and keeps that view, any active
 * pairing and a request key in Compose state. Pair, assign, stage, arm and disarm go through a
 * confirmation dialog, then a PIN check, then perform, which runs inside run so that busy state
 * and error text are handled in one place.
 */
package com.bribetec.kiosk

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Copies five identifiers out of nested config objects; a missing key or object throws
 * JSONException, which platformOperatorContextReady turns into false.
 */
internal fun platformOperatorBinding(config: JSONObject): JSONObject =
    JSONObject().put("deviceId",config.getString("deviceId")).put("organizationId",config.getJSONObject("organization").getString("id")).put("locationId",config.getJSONObject("location").getString("id")).put("providerLocationId",config.getJSONObject("provider").getString("locationId")).put("environment",config.getJSONObject("provider").getString("environment"))

internal fun platformOperatorContextReady(config: JSONObject): Boolean = runCatching {
    // Accepts only lowercase hexadecimal text in the 8-4-4-4-12 layout, and matches needs the
    // whole string, so uppercase or braced values fail.
    val idPattern = Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")
    val binding = platformOperatorBinding(config)
    // Each require throws on failure, and runCatching turns any throw, including failed JSON
    // lookups, into false, so every check must pass.
    require(listOf("deviceId","organizationId","locationId").all { idPattern.matches(binding.getString(it)) })
    // environment must match exactly, so "Sandbox" with a capital letter fails.
    require(idPattern.matches(config.getString("kioskId")) && binding.getString("providerLocationId").isNotBlank() && binding.getString("environment") in setOf("production","sandbox"))
    require(config.getString("deviceName").isNotBlank() && config.getJSONObject("location").getString("name").isNotBlank())
}.isSuccess

/**
 * Prefers the server view's terminal; otherwise it builds a placeholder from the config's last
 * known terminalId, using JSON null when that is absent, blank or the text "null" (what optString
 * gives for a JSON null), with status UNKNOWN.
 */
internal fun platformOperatorTerminal(view: JSONObject, config: JSONObject): JSONObject =
    view.optJSONObject("terminal") ?: JSONObject().put("terminalId",config.optJSONObject("terminal")?.optString("terminalId")?.takeIf{it.isNotBlank() && it!="null"} ?: JSONObject.NULL).put("status","UNKNOWN").put("observedAt",JSONObject.NULL).put("source","LOCAL_LAST_KNOWN_ASSIGNMENT")

/**
 * Unknown codes fall to the generic message, as does the empty code that run passes for exceptions
 * that are not KioskApiException.
 */
fun operatorError(code: String): String = when(code){
    "TERMINAL_PAIRING_REAUTHORIZE_REQUIRED" -> "The owner must reconnect Square in Merchant Portal to authorize Terminal pairing. The existing assignment and payment authority are unchanged."
    "ADMISSION_POLICY_CHANGED","TERMINAL_ASSIGNMENT_CHANGED" -> "State changed. Refresh before continuing."
    "UNRESOLVED_PAYMENT_BLOCKS_OPERATOR_ACTION" -> "Resolve the existing payment before device maintenance."
    "CONTROLLED_TEST_PREREQUISITES_INCOMPLETE" -> "Complete configuration, menu and Terminal assignment before staging."
    "TERMINAL_NOT_ONLINE" -> "A fresh Online Terminal status is required. Refresh and retry."
    "TERMINAL_ALREADY_ASSIGNED" -> "This Terminal is assigned to another kiosk. Ask the owner to review its assignment."
    else -> "Device setup could not be completed. Existing state is retained. Refresh or return to Overview."
}

/**
 * The default api is remembered per config and credential, so it is rebuilt when either changes;
 * it posts to the kiosk's operator endpoint with a bearer header.
 */
@Composable
fun PlatformDevicesSection(
    config: JSONObject,
    credential: String,
    locked: () -> Boolean,
    onChanged: () -> Unit,
    api: suspend (JSONObject) -> JSONObject = remember(config, credential) {
        { KioskNetwork.json("https://api.kiosk-vendor.example", "/v1/device/kiosks/${config.getString("kioskId")}/operator", "POST", it, mapOf("Authorization" to "Bearer $credential")) }
    }
) {
    // With an invalid config, only the titled empty section appears and no request is made.
    if (!platformOperatorContextReady(config)) { OperatorSection("Square Terminal / Platform configuration") {}; return }
    val context = LocalContext.current; val scope = rememberCoroutineScope()
    // PINs are checked against the app's private "kiosk" preferences.
    val pinStore = remember { OperatorPinStore(context.getSharedPreferences("kiosk", Context.MODE_PRIVATE)) }
    val view = remember { mutableStateOf(JSONObject()) }; val pair = remember{ mutableStateOf<JSONObject?>(null) }
    val busy = remember{ mutableStateOf(false) }; val message = remember{ mutableStateOf("") }
    val confirm = remember{ mutableStateOf("") }; val pinAction = remember{ mutableStateOf("") }
    // Key sent with pair calls. It is kept across retries, replaced by the server's key when
    // refresh finds a pairing, and renewed after assign or cancel.
    val requestKey = remember{ mutableStateOf(UUID.randomUUID().toString()) }
    // forceRefresh sends "refresh" instead of "view". A pairing in the response restores the
    // pairing panel, and getString throws if it lacks requestKey, which run reports as the generic
    // error.
    suspend fun refresh(forceRefresh: Boolean = false) {
        view.value = api(JSONObject().put("operation", if (forceRefresh) "refresh" else "view"))
        view.value.optJSONObject("pairing")?.let {
            pair.value = it
            requestKey.value = it.getString("requestKey")
        }
    }
    // Cancellation is rethrown, so leaving the composition stops the work without showing an
    // error. busy is reset in finally, even after a failure.
    fun run(work: suspend () -> Unit){scope.launch{busy.value=true;message.value="";try{work()}catch(e: Exception){if(e is CancellationException) throw e;message.value=operatorError((e as? KioskApiException)?.code ?: "")}finally{busy.value=false}}}
    // Every mutating request carries the config binding and confirm=true.
    fun body(operation: String)=JSONObject().put("operation",operation).put("binding",platformOperatorBinding(config)).put("confirm",true)
    fun perform(action: String) = run{
        // Lock is checked again when the work runs, because it can change between the dialog and
        // the PIN entry; the thrown error shows the generic message.
        if(locked()) error("OPERATOR_LOCKED")
        // After a successful assign, the pairing is cleared, a new key is made, the caller is
        // notified and the view is reloaded.
        if(action=="assign"){api(body("assign").put("pairingId", pair.value!!.getString("pairingId")));pair.value=null;requestKey.value=UUID.randomUUID().toString();onChanged();refresh();return@run}
        // expectedTerminalId is the assigned terminal, or empty if none. The response becomes the
        // pairing even when it carries a safeError, whose code is also shown as the message.
        if(action=="pair"){pair.value=api(body("pair").put("requestKey",requestKey.value).put("expectedTerminalId",view.value.optJSONObject("terminal")?.optString("terminalId").takeUnless{it=="null"}.orEmpty()));pair.value!!.optString("safeError").takeIf{it.isNotBlank()}?.let{message.value=operatorError(it)};return@run}
        // Any other action name does nothing.
        if(action!="disarm"&&action!="arm"&&action!="stage") return@run
        // stage, arm and disarm all send "lifecycle"; only arm sets testArmed true. getJSONObject
        // throws when the view lacks operational, which is why the stage button requires it.
        api(body("lifecycle").put("expectedRevision",view.value.getJSONObject("operational").getLong("revision")).put("testArmed",action=="arm"))
        onChanged(); refresh()
    }
    // Loads the view once, when the section first enters composition.
    LaunchedEffect(Unit){ run{ refresh() } }
    // id is empty when terminalId is absent, JSON null or blank.
    val terminal = platformOperatorTerminal(view.value, config); val id = terminal.optString("terminalId").takeUnless{it=="null"}.orEmpty()
    OperatorSection("Square Terminal") {
        // observedAt shows "Not recorded" for null, the text "null" or blank.
        Text("Assignment: ${if (id.isBlank()) "Not assigned" else id}"); Text("Live status: ${terminal?.optString("status","UNKNOWN") ?: "Not observed"}\nObserved: ${terminal?.optString("observedAt").takeUnless{it=="null" || it.isNullOrBlank()} ?: "Not recorded"}")
        Text("Location: ${config.getJSONObject("location").getString("name")} · Square ${config.getJSONObject("provider").getString("environment")}")
        // The warning shows only when the server explicitly reports pairingAvailable false; a view
        // without that key, such as the empty one before the first load, shows nothing.
        if (view.value.has("pairingAvailable") && !view.value.optBoolean("pairingAvailable")) Text(operatorError("TERMINAL_PAIRING_REAUTHORIZE_REQUIRED"))
        // Both buttons open the "pair" confirmation and stay disabled until a view reports
        // pairingAvailable true.
        if (pair.value == null) {
            if (id.isBlank()) Button(modifier=Modifier.fillMaxWidth().heightIn(min=56.dp),enabled=!busy.value && !locked() && view.value.optBoolean("pairingAvailable"),onClick={confirm.value="pair"}){ Text("Pair Square Terminal") }
            else TextButton(enabled=!busy.value && !locked() && view.value.optBoolean("pairingAvailable"),onClick={confirm.value="pair"}){ Text("Replace Terminal") }
        }
        // Refresh is allowed while locked; only a running request disables it.
        OutlinedButton(enabled=!busy.value,onClick={run{refresh(true)}}){ Text("Refresh Terminal status") }
        pair.value?.let { pairing ->
            Text("Pairing: ${pairing.optString("status")}"); pairing.optString("code").takeIf{it.isNotBlank()}?.let{ Text("On the Square Terminal, sign in with device code: ${pairing.getString("code")}\nExpires: ${pairing.optString("pairBy")}") }
            Text("Return to Overview at any time. Assignment changes only after explicit confirmation. An unused Square code expires automatically.")
            // For PENDING, Verify repeats the pair call through the confirmation and PIN, reusing
            // requestKey. For other statuses, replace is sent directly, without dialog or PIN, and
            // its response becomes the pairing.
            val enabled=!busy.value && !locked(); if(pairing.optString("status")=="PENDING") Button(enabled=enabled,onClick={confirm.value="pair"}){Text("Verify paired Terminal")} else OutlinedButton(enabled=enabled,onClick={run{pair.value=api(body("replace").put("pairingId", pairing.getString("pairingId")))}}){Text("Pair another Terminal")}
            if(pairing.optString("status")=="PAIRED") Button(enabled=enabled,onClick={confirm.value="assign"}){Text("Assign Terminal")}
            // Emptying the view makes the terminal fall back to config values and keeps the
            // pairing buttons disabled until the next refresh.
            OutlinedButton(enabled=enabled,onClick={run{api(body("cancelPairing").put("pairingId", pairing.getString("pairingId")));pair.value=null;requestKey.value=UUID.randomUUID().toString();view.value=JSONObject()}}){Text("Cancel pairing")}
        }
        Text("Production payment authority: Disabled. Pairing does not enable payments.")
    }
    // Operational state comes from the server view, else the config, else an empty object that
    // shows "Unknown".
    OperatorSection("Lifecycle / Controlled Test") { val operational=view.value.optJSONObject("operational") ?: config.optJSONObject("operational") ?: JSONObject(); Text("Lifecycle: ${operational.optString("lifecycle","Unknown")}\nControlled test: ${if(operational.optBoolean("testArmed")) "Armed" else "Not armed"}\nMaintenance: ${if(operational.optBoolean("maintenance")) "ON" else "OFF"}")
        // Stage needs PROVISIONING and a loaded operational view. In STAGING, one button toggles
        // arm or disarm based on testArmed.
        if(operational.optString("lifecycle")=="PROVISIONING") Button(enabled=!busy.value&&!locked()&&view.value.has("operational"),onClick={confirm.value="stage"}){Text("Proceed to STAGING")}; if(operational.optString("lifecycle")=="STAGING") Button(enabled=!busy.value&&!locked(),onClick={confirm.value=if(operational.optBoolean("testArmed"))"disarm" else "arm"}){Text(if(operational.optBoolean("testArmed")) "Disable controlled test" else "Arm controlled browse test")}; Text("Pre-live testing only. No automatic ACTIVE state and no payment enablement.") }
    if(busy.value) LinearProgressIndicator(Modifier.fillMaxWidth()); if(message.value.isNotBlank()) Text(message.value)
    // Confirm moves the action into pinAction, which closes this dialog and opens the PIN prompt;
    // the title's else branch covers disarm.
    if(confirm.value.isNotBlank()) AlertDialog({confirm.value=""},confirmButton={Button(enabled=!locked(),onClick={pinAction.value=confirm.value;confirm.value=""}){Text("Confirm")}},dismissButton={TextButton(onClick={confirm.value=""}){Text("Cancel")}},title={Text(when(confirm.value){"assign"->"Assign this Terminal?";"arm"->"Arm controlled browse test?";"pair"->if(id.isBlank())"Pair Square Terminal?" else "Replace assigned Terminal?";"stage"->"Proceed to STAGING?";else->"Disable controlled test?"})},text={Text("Kiosk: ${config.getString("deviceName")}\nLocation: ${config.getJSONObject("location").getString("name")}\n${if(confirm.value=="assign") "Terminal: ${pair.value?.optString("terminalId")}" else "The next step requires your Operator PIN."}\nProduction payments remain disabled.")})
    if(pinAction.value.isNotBlank()) OperatorNumericPin("Authorize device setup",onCancel={pinAction.value=""}){pin ->
        if(!pinStore.verify(pin)) false else {
        // The action is read before pinAction is cleared, because clearing it removes the prompt.
        val action=pinAction.value; pinAction.value=""
        // perform only launches the work, so the prompt gets true before the request finishes.
        perform(action)
        true
        }
    }
}
