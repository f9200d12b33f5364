/*
 * Holds the device, deployment and terminal-status JSON as Compose state. At construction it
 * restores them from SharedPreferences, but only when the cached base matches. Backend responses
 * come in through acceptDevice, acceptDeployment and acceptTerminal. Each checks its required
 * keys, replaces state and persists it, while unavailable records a failure without saving.
 * canPair, canReplace and the status properties read this state with a five-minute freshness
 * window.
 */
package com.quamebex.kiosk

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

class DeviceConfigurationState(private val prefs: SharedPreferences, private val base: String) {
    var device by mutableStateOf(JSONObject()); private set
    var deployment by mutableStateOf(JSONObject()); private set
    var terminal by mutableStateOf(JSONObject()); private set
    var lastOnline by mutableLongStateOf(0L); private set
    var assignmentConfirmedThisSession by mutableStateOf(false); private set
    var statusCheckedAt by mutableLongStateOf(0L); private set
    /**
     * Starts non-blank so statusLabel reports stale until a terminal status is accepted.
     */
    var statusFailure by mutableStateOf("Status stale — using last known assignment"); private set
        init {
            // A missing or unparsable stored value becomes an empty object.
            val cached = runCatching { JSONObject(prefs.getString("device.configuration", "{}") ?: "{}") }.getOrDefault(JSONObject())
            // A cache written for another base is ignored entirely.
            val current = if (cached.optString("base") == base) cached else JSONObject()
            device = current.optJSONObject("device") ?: JSONObject(); deployment = current.optJSONObject("deployment") ?: JSONObject()
            terminal = current.optJSONObject("terminal") ?: JSONObject(); lastOnline = current.optLong("lastOnline")
            // Session flags reset on every construction, even when cached data is loaded.
            assignmentConfirmedThisSession = false; statusCheckedAt = 0L; statusFailure = "Status stale — using last known assignment"
        }

    /**
     * Uses the deployment's terminalId whenever that key exists, even if it is empty. A JSON null
     * reads as "null" and becomes empty.
     */
    val assignedId: String get() = (if (deployment.has("terminalId")) deployment else device).optString("terminalId").takeUnless { it == "null" }.orEmpty()
    val serial: String get() = deployment.optString("serial").takeUnless { it == "null" }.orEmpty().ifBlank { assignedId }
    val locationConfirmed: Boolean get() = deployment.optBoolean("locationConfirmed")
    /**
     * A failure message wins over staleness. A blank failure with a check six minutes old gives
     * "Status stale — Retry status".
     */
    val statusLabel: String get() = when {
        statusFailure.isNotBlank() -> statusFailure
        statusCheckedAt == 0L || System.currentTimeMillis() - statusCheckedAt >= 300_000L -> "Status stale — Retry status"
        else -> terminal.optString("status", "Unknown")
    }
    val terminalOnline: Boolean get() = statusCheckedAt > 0L && System.currentTimeMillis() - statusCheckedAt < 300_000L && statusFailure.isBlank() && terminal.optBoolean("online")
    /**
     * The key must exist while assignedId is blank, so pairing needs a terminalId that is present
     * but empty or null.
     */
    fun canPair(backendReady: Boolean) = backendReady && assignmentConfirmedThisSession && System.currentTimeMillis() - assignmentCheckedAt < 300_000L &&
        deployment.optBoolean("managed") && locationConfirmed && deployment.has("terminalId") && assignedId.isBlank() && deployment.optString("state") != "ACTIVE"
    /**
     * Only acceptDeployment sets this, and it is never persisted.
     */
    private var assignmentCheckedAt: Long = 0L
    fun canReplace(backendReady: Boolean) = backendReady && assignmentConfirmedThisSession && System.currentTimeMillis() - assignmentCheckedAt < 300_000L && assignedId.isNotBlank()

    fun acceptDevice(value: JSONObject) {
        if (!value.has("id") || !value.has("name")) throw IOException("Incomplete device configuration")
        // A different device id drops its device keys, deployment, terminal status and lastOnline.
        if (device.has("id") && device.optString("id") != value.optString("id")) { device = JSONObject(); deployment = JSONObject(); terminal = JSONObject(); lastOnline = 0L; assignmentConfirmedThisSession = false; statusCheckedAt = 0L }
        // Merges the incoming keys over the existing ones; keys absent from value are kept. The
        // copy gives state a new object.
        device = JSONObject(device.toString()).also { current -> value.keys().forEach { key -> current.put(key, value.get(key)) } }
        save()
    }

    fun acceptDeployment(value: JSONObject) {
        // && binds tighter than ||, so terminalId is only required when managed is true.
        if (!value.has("managed") || !value.has("state") || value.optBoolean("managed") && !value.has("terminalId")) throw IOException("Incomplete deployment configuration")
        deployment = JSONObject(value.toString()); assignmentConfirmedThisSession = true; assignmentCheckedAt = System.currentTimeMillis(); save()
    }

    fun acceptTerminal(value: JSONObject) {
        if (!value.has("online") || !value.has("status")) throw IOException("Incomplete Terminal status")
        val returnedId = value.optString("terminalId").takeUnless { it == "null" }.orEmpty()
        // When no terminal is assigned, any returned id is accepted.
        if (assignedId.isNotBlank() && returnedId != assignedId) throw IOException("Terminal status does not match assigned Terminal")
        // Status Error or Unknown keeps a failure message; any other status clears it.
        terminal = JSONObject(value.toString()); statusCheckedAt = System.currentTimeMillis(); statusFailure = if (value.optString("status") in setOf("Error", "Unknown")) "Unknown — live Terminal status unavailable" else ""; if (value.optBoolean("online")) lastOnline = statusCheckedAt; save()
    }

    /**
     * Does not save, so persisted data stays as it was.
     */
    fun unavailable(reason: String) { assignmentConfirmedThisSession = false; statusFailure = "Unknown — $reason"; statusCheckedAt = 0L }

    /** Marks the controlled test as used (and no longer armed) while the deployment is staging. */
    @Throws(JSONException::class)
    fun completedControlledTest() { if (deployment.optString("state") == "STAGING") { deployment = JSONObject(deployment.toString()).put("testArmed", false).put("testUsed", true); save() } }

    /**
     * Writes the current state under target synchronously with commit, returning whether it was
     * written. This instance keeps its own base.
     */
    @Throws(JSONException::class)
    fun migrateBase(target: String): Boolean = prefs.edit().putString("base", target)
        .putString("device.configuration", JSONObject().put("base", target).put("device", device).put("deployment", deployment).put("terminal", terminal).put("lastOnline", lastOnline).toString()).commit()

    /**
     * apply writes asynchronously.
     */
    @Throws(JSONException::class)
    private fun save() { prefs.edit().putString("device.configuration", JSONObject().put("base", base).put("device", device).put("deployment", deployment).put("terminal", terminal).put("lastOnline", lastOnline).toString()).apply() }
}
