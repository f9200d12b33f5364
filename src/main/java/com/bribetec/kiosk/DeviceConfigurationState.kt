/*
 * Holds the kiosk's device, deployment and Terminal JSON as Compose state, restored from
 * SharedPreferences at construction and written back after each accepted update. The acceptDevice,
 * acceptDeployment and acceptTerminal methods check server data, throw IOException when required
 * keys are missing, and swap in fresh copies. The getters derive labels, online state and pairing
 * eligibility from that data. Most checks count data as fresh for 300_000 ms (five minutes).
 * canPair and canReplace stay false until acceptDeployment succeeds in the current session, and
 * unavailable() turns them off again.
 */
package com.bribetec.kiosk

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import org.json.JSONObject

class DeviceConfigurationState(
    private val prefs: SharedPreferences,
    private val base: String) {
    // Saved configuration is only reused when it belongs to the same backend base
    private val saved = runCatching {
        // Stored text that cannot be parsed falls back to an empty object rather than throwing.
        JSONObject(prefs.getString("device.configuration", "{}") ?: "{}")
    }.getOrDefault(JSONObject()).takeIf { it.optString("base") == base } ?: JSONObject()
    var device by mutableStateOf(saved.optJSONObject("device") ?: JSONObject()); private set
    var deployment by mutableStateOf(saved.optJSONObject("deployment") ?: JSONObject()); private set
    var terminal by mutableStateOf(saved.optJSONObject("terminal") ?: JSONObject()); private set
    var lastOnline by mutableLongStateOf(saved.optLong("lastOnline")); private set
    var assignmentConfirmedThisSession by mutableStateOf(false); private set
    /**
     * This is plain state, not Compose state, and only acceptDeployment sets it. canPair and
     * canReplace read it for their five-minute window.
     */
    private var assignmentCheckedAt = 0L
    var statusCheckedAt by mutableLongStateOf(0L); private set
    /**
     * The starting value is non-blank, so statusLabel shows it and terminalOnline stays false
     * until acceptTerminal succeeds.
     */
    var statusFailure by mutableStateOf("Status stale — using last known assignment"); private set
    /**
     * Once deployment has the terminalId key, it wins even over a device id. A JSON null comes
     * back from optString as "null" and maps to empty. For example, {"terminalId": null} gives "".
     */
    val assignedId get() =
        (if (deployment.has("terminalId")) deployment else device).optString("terminalId").takeUnless { it == "null" }.orEmpty()
    val serial get() = deployment.optString("serial").takeUnless { it == "null" }.orEmpty().ifBlank { assignedId }
    val locationConfirmed get() = deployment.optBoolean("locationConfirmed")
    val statusLabel get() = when {
        statusFailure.isNotBlank() -> statusFailure
        // Failure text comes first. Next, a status never checked, or checked 300 s or more ago,
        // reads as stale. Only then is the Terminal's own status shown.
        statusCheckedAt == 0L || System.currentTimeMillis() - statusCheckedAt >= 300_000L ->
            "Status stale — Retry status"
        else -> terminal.optString("status", "Unknown")
    }
    /** READY once the backend confirmed the deployment this session; unavailable() clears it. */
    val backend get() = if (assignmentConfirmedThisSession) "READY" else "UNAVAILABLE"
    val enrollment get() = terminal.optString("enrollmentState")
    val configuration get() = terminal.optString("configurationState")
    val assignment get() = terminal.optString("terminalState")
    val customerMessage get() = statusLabel
    val terminalOnline get() = statusCheckedAt > 0 &&
        System.currentTimeMillis() - statusCheckedAt < 300_000L &&
        statusFailure.isBlank() && terminal.optBoolean("online")

    /**
     * The terminalId key must exist while assignedId is blank. That means a managed,
     * location-confirmed deployment whose terminalId is null or empty, and not ACTIVE.
     */
    fun canPair(backendReady: Boolean) = backendReady && assignmentConfirmedThisSession &&
        System.currentTimeMillis() - assignmentCheckedAt < 300_000L &&
        deployment.optBoolean("managed") && deployment.optBoolean("locationConfirmed") &&
        deployment.has("terminalId") && assignedId.isBlank() && deployment.optString("state") != "ACTIVE"
    fun canReplace(backendReady: Boolean) = backendReady && assignmentConfirmedThisSession &&
        System.currentTimeMillis() - assignmentCheckedAt < 300_000L &&
        assignedId.isNotBlank()

    fun acceptDevice(value: JSONObject) {
        // Validation runs before any state changes, so an incomplete value leaves everything as it
        // was.
        if (!value.has("id") || !value.has("name")) throw IOException("Incomplete device configuration")
        // A different device id drops the device keys, deployment, terminal and online time kept
        // for the previous one.
        if (device.has("id") && device.optString("id") != value.optString("id")) {
            device = JSONObject(); deployment = JSONObject(); terminal = JSONObject(); lastOnline = 0L
            assignmentConfirmedThisSession = false; statusCheckedAt = 0L
        }
        // New keys overwrite and old keys are kept. A new object is assigned so that the state
        // setter sees a changed reference.
        device = JSONObject(device.toString()).apply { value.keys().forEach { put(it, value.get(it)) } }
        save()
    }

    fun acceptDeployment(value: JSONObject) {
        // A managed deployment must carry a terminalId key, though its value may be null.
        if (!value.has("managed") || !value.has("state") ||
            value.optBoolean("managed") && !value.has("terminalId")) {
            throw IOException("Incomplete deployment configuration")
        }
        deployment = JSONObject(value.toString())
        assignmentConfirmedThisSession = true; assignmentCheckedAt = System.currentTimeMillis()
        save()
    }

    fun acceptTerminal(value: JSONObject) {
        if (!value.has("online") || !value.has("status")) {
            throw IOException("Incomplete Terminal status")
        }
        val serverId = value.optString("terminalId").takeUnless { it == "null" }.orEmpty()
        // With no assignment, any terminalId is accepted. Otherwise the ids must match exactly.
        if (assignedId.isNotBlank() && serverId != assignedId) {
            throw IOException("Terminal status does not match assigned Terminal")
        }
        terminal = JSONObject(value.toString()); statusCheckedAt = System.currentTimeMillis()
        // A status of Error or Unknown keeps terminalOnline false and the label on the failure
        // text. Any other status clears the failure.
        statusFailure = if (value.optString("status") in setOf("Error", "Unknown")) {
            "Unknown — live Terminal status unavailable"
        } else ""
        if (value.optBoolean("online")) lastOnline = statusCheckedAt
        save()
    }

    /**
     * Changes memory only and does not save, so the stored configuration is left as it was.
     */
    fun unavailable(reason: String) {
        assignmentConfirmedThisSession = false
        statusFailure = "Unknown — $reason"; statusCheckedAt = 0L
    }

    fun completedControlledTest() {
        // Only a STAGING deployment is marked as used. Other states do nothing.
        if (deployment.optString("state") == "STAGING") {
            deployment = JSONObject(deployment.toString())
                .put("testArmed", false).put("testUsed", true)
            save()
        }
    }

    /**
     * Writes synchronously with commit and returns its Boolean result. The saved blob is tagged
     * with target, so an instance built with that base will reuse it.
     */
    fun migrateBase(target: String) = prefs.edit().putString("base", target).putString("device.configuration", JSONObject()
        .put("base", target).put("device", device).put("deployment", deployment)
        .put("terminal", terminal).put("lastOnline", lastOnline).toString()).commit()

    /**
     * Uses apply, so the write is asynchronous and errors are not reported.
     */
    private fun save() { prefs.edit().putString("device.configuration", JSONObject()
        .put("base", base).put("device", device).put("deployment", deployment)
        .put("terminal", terminal).put("lastOnline", lastOnline).toString()).apply() }
}
