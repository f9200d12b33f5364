// Stands in for the backend's provisioning side (part of StubBackend): a device's deployment (stubs/data/deployment.json),
// its location (stubs/data/locations.json), card terminal status and the terminal pairing state machine
// (PENDING -> APPROVED by the terminal's stand-in control call -> PAIRED on confirm, or EXPIRED after pairBy),
// operator confirmations, the controlled test and activation, credential rotation and the startup preflight.
package com.bribetec.kiosk.stubs

import com.bribetec.kiosk.stubs.StubBackend.Companion.objects
import java.time.Instant
import java.util.UUID
import org.json.JSONObject

class StubProvisioning(private val backend: StubBackend) {
    private val pairings = LinkedHashMap<String, JSONObject>() // terminal pairings by id
    private val owners = HashMap<String, StubDevice>()
    private val requests = HashMap<String, JSONObject>() // terminal pair requests by requestKey
    private val confirmations = HashMap<String, String>() // issued confirmation -> action
    private val locations = backend.template("locations.json").getJSONArray("locations").objects()

    fun route(call: StubCall, device: StubDevice): JSONObject? {
        val deployment = device.deployment
        call.match("GET", "device/deployment")?.let { return deployment }
        call.match("GET", "device/me")?.let { return JSONObject(device.record.toString()).put("pairing", pending(device) ?: JSONObject.NULL) }
        call.match("POST", "device/deployment/register")?.let {
            if (!call.body.getString("enrollmentCode").matches(Regex("[A-Z0-9]{1,8}"))) throw StubFailure(400, "INVALID_REQUEST", "Enrollment code: up to 8 letters or digits")
            device.record.put("name", call.body.optString("deviceName").ifBlank { device.record.getString("name") })
            return deployment.put("managed", true).put("state", deployment.optString("state").ifBlank { "SETUP" })
        }
        call.match("GET", "device/provision/locations")?.let { return JSONObject().put("locations", org.json.JSONArray(locations)) }
        call.match("PATCH", "device/deployment/location")?.let { return locate(deployment, call.body) }
        call.match("POST", "device/provision/location")?.let { return locate(deployment, call.body) }
        call.match("GET", "device/terminal")?.let { return terminal(deployment) }
        call.match("POST", "device/terminal/retry-current")?.let { return terminal(deployment) }
        call.match("GET", "device/terminal/pending")?.let { return JSONObject().put("pairing", pending(device) ?: JSONObject.NULL) }
        call.match("POST", "device/terminal/pair")?.let { return pair(device, call.body) }
        call.match("GET", "device/terminal/pair/*")?.let { return pairing(device, it[0]) }
        call.match("POST", "device/terminal/pair/*/confirm")?.let { id ->
            val pairing = pairing(device, id[0])
            if (pairing.getString("status") != "APPROVED") throw StubFailure(409, "TERMINAL_PAIRING_NOT_APPROVED", "The terminal has not accepted the code")
            pairing.put("status", "PAIRED")
            deployment.put("terminalId", pairing.getString("terminalId"))
            val status = terminal(deployment)
            return JSONObject(pairing.toString()).apply { status.keys().forEach { put(it, status.get(it)) } }
        }
        call.match("POST", "device/terminal/pair/*/assign")?.let { id ->
            val pairing = pairing(device, id[0])
            if (pairing.getString("status") !in setOf("APPROVED", "PAIRED")) throw StubFailure(409, "TERMINAL_PAIRING_NOT_APPROVED", "The terminal has not accepted the code")
            deployment.put("terminalId", pairing.put("status", "PAIRED").getString("terminalId")).put("replacementRequired", false)
            return JSONObject()
        }
        call.match("POST", "device/operator-confirmation")?.let { return JSONObject().put("verified", true).put("confirmation", confirmation(call.body.getString("action"))) }
        call.match("POST", "device/controlled-test")?.let {
            confirmed(call.body, "CONTROLLED_TEST")
            if (deployment.optBoolean("testUsed")) throw StubFailure(409, "CONTROLLED_TEST_ALREADY_USED", "The controlled test was used")
            if (!deployment.optBoolean("locationConfirmed") || deployment.optString("terminalId").isBlank())
                throw StubFailure(409, "CONTROLLED_TEST_PREREQUISITES_INCOMPLETE", "Confirm the location and pair a terminal first")
            return deployment.put("state", "STAGING").put("testArmed", true)
        }
        call.match("POST", "device/activate")?.let {
            confirmed(call.body, "ACTIVATE")
            if (!deployment.optBoolean("testUsed") && deployment.optString("state") != "ACTIVE") throw StubFailure(409, "CONTROLLED_TEST_PREREQUISITES_INCOMPLETE", "Run the controlled test first")
            return deployment.put("state", "ACTIVE").put("testArmed", false)
        }
        call.match("POST", "device/credential/rotate")?.let {
            call.body.getString("requestKey")
            return deployment.put("credentialRotatedAt", Instant.now().toString())
        }
        call.match("GET", "device/preflight")?.let {
            return JSONObject().put("backend", true).put("enrollment", deployment.optBoolean("managed")).put("configuration", deployment.optBoolean("locationConfirmed"))
                .put("configurationReason", if (deployment.optBoolean("locationConfirmed")) "" else "Location not confirmed")
                .put("terminal", terminal(deployment)).put("device", deployment)
        }
        call.match("POST", "device/print/retry")?.let { return JSONObject() }
        call.match("PATCH", "device/configuration")?.let { deployment.put("printServer", call.body.optJSONObject("printServer")); return JSONObject() }
        return null
    }

    /** Control call: the card terminal accepts the device code shown for a terminal pairing. */
    fun approve(idOrCode: String): JSONObject {
        val pairing = pairings[idOrCode] ?: pairings.values.lastOrNull { it.getString("code") == idOrCode } ?: throw StubFailure(404, "TERMINAL_PAIRING_NOT_FOUND", "No such pairing")
        expire(pairing)
        if (pairing.getString("status") != "PENDING") throw StubFailure(409, "TERMINAL_PAIRING_NOT_PENDING", "Pairing is ${pairing.getString("status")}")
        return pairing.put("status", "APPROVED").put("terminalId", "TERM-" + pairing.getString("code")).put("terminalStatus", "Online").put("robotIdleText", "Ready")
    }

    private fun locate(deployment: JSONObject, body: JSONObject): JSONObject {
        val location = locations.firstOrNull { it.getString("id") == body.getString("locationId") } ?: throw StubFailure(404, "LOCATION_NOT_FOUND", "No such location")
        return deployment.put("locationId", location.getString("id")).put("locationName", location.getString("name")).put("locationConfirmed", true)
    }

    private fun terminal(deployment: JSONObject): JSONObject {
        val id = deployment.optString("terminalId").takeUnless { it == "null" }.orEmpty()
        return JSONObject().put("online", id.isNotBlank()).put("status", if (id.isBlank()) "Unknown" else "Online").put("terminalId", id)
            .put("assignedTerminal", id).put("terminalState", if (id.isBlank()) "UNASSIGNED" else "ONLINE")
            .put("enrollmentState", if (deployment.optBoolean("managed")) "ENROLLED" else "NOT_ENROLLED")
            .put("configurationState", if (deployment.optBoolean("locationConfirmed")) "READY" else "LOCATION_REQUIRED")
            .put("backendEnvironment", "stub").put("backendApiVersion", "1")
    }

    private fun pair(device: StubDevice, body: JSONObject): JSONObject {
        val key = body.getString("requestKey")
        requests[key]?.let { return it }
        val deployment = device.deployment
        if (!deployment.optBoolean("locationConfirmed")) throw StubFailure(409, "LOCATION_NOT_CONFIRMED", "Confirm the location first")
        if (deployment.optString("terminalId").isNotBlank() && !body.optBoolean("replace") && !body.has("confirmation"))
            throw StubFailure(409, "TERMINAL_ALREADY_ASSIGNED", "A terminal is assigned; replace it")
        val code = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ"[backend.random.nextInt(24)] }.joinToString("")
        val pairing = JSONObject().put("pairingId", UUID.randomUUID().toString()).put("status", "PENDING").put("code", code).put("pairingCode", code)
            .put("pairBy", Instant.now().plusSeconds(300).toString()).put("terminalName", "Counter terminal").put("terminalStatus", "Waiting for code")
            .put("robotIdleText", "").put("locationId", deployment.optString("locationId"))
        pairings[pairing.getString("pairingId")] = pairing
        owners[pairing.getString("pairingId")] = device
        requests[key] = pairing
        return pairing
    }

    private fun pairing(device: StubDevice, id: String): JSONObject =
        pairings[id]?.takeIf { owners[id] === device }?.also { expire(it) } ?: throw StubFailure(404, "TERMINAL_PAIRING_NOT_FOUND", "No such pairing")

    private fun pending(device: StubDevice) = pairings.values.lastOrNull { owners[it.getString("pairingId")] === device && expire(it).getString("status") in setOf("PENDING", "APPROVED") }

    private fun expire(pairing: JSONObject) = pairing.apply {
        if (getString("status") == "PENDING" && Instant.parse(getString("pairBy")).isBefore(Instant.now())) put("status", "EXPIRED")
    }

    private fun confirmation(action: String) = (action + "-" + backend.secret()).also { confirmations[it] = action }

    private fun confirmed(body: JSONObject, action: String) {
        if (confirmations.remove(body.optString("confirmation")) != action) throw StubFailure(403, "OPERATOR_CONFIRMATION_REQUIRED", "Confirm $action with the operator PIN first")
    }
}
