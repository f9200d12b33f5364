// Stands in for the vendor platform's /v1 device API (part of StubBackend), on every platform host in stubs/hosts:
// kiosk enrollment with a one-time code (stubs/data/platform.json), the kiosk config (passing validatePlatformConfig)
// built from that file and stubs/data/menu.json, presentation assets (stubs/data/media, sha256 in the manifest),
// the operator's terminal pairing and lifecycle operations, the kiosk's readiness document, telemetry, and the native
// order-quote, payment and payment-status (priced and settled as the legacy quotes and checkouts are).
package com.bribetec.kiosk.stubs

import com.bribetec.kiosk.stubs.StubBackend.Companion.objects
import com.bribetec.kiosk.stubs.StubBackend.Companion.sha256
import java.io.File
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class StubPlatform(private val backend: StubBackend, private val orders: StubOrders) {
    private val kiosks = backend.template("platform.json").getJSONArray("kiosks").objects().associateBy { it.getString("kioskId") }
    private val enrolled = HashMap<String, StubDevice>() // by kiosk id
    private val usedCodes = HashSet<String>()
    private val pairings = LinkedHashMap<String, JSONObject>() // terminal pairings by id
    private val quotes = HashMap<String, JSONObject>() // native quotes by id

    fun route(call: StubCall): JSONObject {
        call.match("POST", "v1/device/kiosks/*/enroll")?.let { return enroll(it[0], call.header("X-Device-Enrollment").orEmpty()) }
        val kioskId = call.route.getOrNull(3) ?: throw StubFailure(404, "NOT_FOUND", "No such path")
        val kiosk = kiosks[kioskId] ?: throw StubFailure(404, "KIOSK_NOT_FOUND", "No such kiosk")
        val device = enrolled[kioskId]?.takeIf { call.header("Authorization") == "Bearer " + it.token }
            ?: throw StubFailure(401, "DEVICE_CREDENTIAL_INVALID", "Device credential is not valid")
        call.match("POST", "v1/device/kiosks/*/config")?.let { return config(kiosk, device) }
        call.match("GET", "v1/device/kiosks/*/readiness")?.let { return readiness(kiosk, device) }
        call.match("POST", "v1/device/kiosks/*/operator")?.let { return operator(kiosk, device, call.body) }
        call.match("POST", "v1/device/kiosks/*/telemetry")?.let {
            val sequence = call.body.getLong("sequence")
            if (sequence < device.deployment.optLong("nextHeartbeatSequence", 1)) throw StubFailure(409, "TELEMETRY_SEQUENCE_STALE", "Sequence already seen")
            device.deployment.put("nextHeartbeatSequence", sequence + 1).put("lastTelemetry", call.body)
            return JSONObject().put("accepted", true).put("nextHeartbeatSequence", sequence + 1)
        }
        call.match("POST", "v1/device/kiosks/*/order-quote")?.let { return nativeQuote(device, call.body) }
        call.match("POST", "v1/device/kiosks/*/payment")?.let {
            val quote = quotes[call.body.getString("quoteId")] ?: throw StubFailure(409, "QUOTE_CHANGED_BEFORE_CREATION", "Unknown quote")
            val payment = orders.checkout(device, legacyBody(call.body.getJSONObject("cart")).put("requestKey", call.body.getString("requestId"))
                .put("expectedTotal", quote.getInt("total")).put("expectedCurrency", quote.getString("currency")))
            return payment.put("quoteId", quote.getString("quoteId"))
        }
        call.match("POST", "v1/device/kiosks/*/payment-status")?.let { return orders.request(device, call.body.getString("requestId")) }
        throw StubFailure(404, "NOT_FOUND", "No route for ${call.method} /${call.route.joinToString("/")}")
    }

    /** The bytes of one manifest asset (GET /v1/devices/{kioskId}/presentation-assets/{assetId}), for an enrolled kiosk's credential. */
    fun asset(call: StubCall): ByteArray {
        val (kioskId, assetId) = call.match("GET", "v1/devices/*/presentation-assets/*") ?: throw StubFailure(404, "NOT_FOUND", "No such path")
        val kiosk = kiosks[kioskId] ?: throw StubFailure(404, "KIOSK_NOT_FOUND", "No such kiosk")
        enrolled[kioskId]?.takeIf { call.header("Authorization") == "Bearer " + it.token } ?: throw StubFailure(401, "DEVICE_CREDENTIAL_INVALID", "Device credential is not valid")
        val asset = kiosk.getJSONArray("assets").objects().firstOrNull { it.getString("id") == assetId } ?: throw StubFailure(404, "ASSET_NOT_FOUND", "No such asset")
        return File(backend.data, "media/" + asset.getString("file")).readBytes()
    }

    /** The newest telemetry an enrolled kiosk posted (POST .../telemetry), or null. */
    fun telemetry(kioskId: String): JSONObject? = enrolled[kioskId]?.deployment?.optJSONObject("lastTelemetry")

    /** Control call: the kiosk's payments accepted, apart from the kiosk (stubs/data/platform.json starts them off). */
    fun acceptPayments(kioskId: String) { (kiosks[kioskId] ?: throw StubFailure(404, "KIOSK_NOT_FOUND", "No such kiosk")).put("paymentReady", true) }

    /** Control call: the card terminal signs in with the device code of an operator pairing. */
    fun approve(idOrCode: String): JSONObject? {
        val pairing = pairings[idOrCode] ?: pairings.values.lastOrNull { it.getString("code") == idOrCode } ?: return null
        if (pairing.getString("status") != "PENDING") throw StubFailure(409, "TERMINAL_PAIRING_NOT_PENDING", "Pairing is ${pairing.getString("status")}")
        return pairing.put("status", "PAIRED").put("terminalId", "TERM-" + pairing.getString("code"))
    }

    private fun enroll(kioskId: String, code: String): JSONObject {
        val kiosk = kiosks[kioskId] ?: throw StubFailure(404, "KIOSK_NOT_FOUND", "No such kiosk")
        if (code != kiosk.getString("enrollmentCode")) throw StubFailure(403, "ENROLLMENT_CODE_INVALID", "Enrollment code does not match")
        if (!usedCodes.add(code)) throw StubFailure(409, "ENROLLMENT_CODE_USED", "Enrollment code already used")
        val device = StubDevice(backend.secret(), JSONObject().put("id", kiosk.getString("deviceId")).put("name", kiosk.getString("deviceName")),
            JSONObject().put("state", "PROVISIONING").put("testArmed", false).put("maintenance", false).put("revision", 1L))
        enrolled[kioskId] = device
        return JSONObject().put("kioskId", kioskId).put("deviceCredential", device.token)
    }

    private fun config(kiosk: JSONObject, device: StubDevice): JSONObject {
        val menu = backend.template("menu.json")
        val manifest = kiosk.getJSONArray("assets").objects().map { asset ->
            JSONObject().put("id", asset.getString("id")).put("contentHash", sha256(File(backend.data, "media/" + asset.getString("file")).readBytes()))
                .put("path", "/v1/devices/${kiosk.getString("kioskId")}/presentation-assets/${asset.getString("id")}")
                .put("mime", asset.getString("mime")).put("width", asset.getInt("width")).put("height", asset.getInt("height"))
        }
        val catalogRevision = UUID.nameUUIDFromBytes(menu.toString().toByteArray()).toString()
        val presentation = JSONObject().put("catalogRevisionId", catalogRevision).put("assetManifest", JSONArray(manifest))
            .put("appearance", kiosk.getJSONObject("appearance")).put("browse", JSONObject().put("categories", menu.getJSONArray("categories")).put("items", menu.getJSONArray("items")))
        presentation.put("revisionId", UUID.nameUUIDFromBytes(presentation.toString().toByteArray()).toString())
        val config = JSONObject().put("schemaVersion", 1).put("kioskId", kiosk.getString("kioskId")).put("deviceId", kiosk.getString("deviceId"))
            .put("deviceName", device.record.getString("name")).put("organization", kiosk.getJSONObject("organization")).put("location", kiosk.getJSONObject("location"))
            .put("provider", kiosk.getJSONObject("provider")).put("runtimeEnvironment", "PRODUCTION").put("releaseChannel", kiosk.getString("releaseChannel"))
            .put("paymentReady", kiosk.optBoolean("paymentReady")).put("catalog", JSONObject().put("authorization", "READY").put("snapshot", "READY").put("customerCatalog", "READY").put("revisionId", catalogRevision))
            .put("operational", operational(device)).put("terminal", JSONObject().put("terminalId", device.record.opt("terminalId") ?: JSONObject.NULL).put("assignmentVerified", device.record.has("terminalId")))
            .put("presentation", presentation).put("telemetryTiming", JSONObject().put("heartbeatSeconds", 60))
        // the revision names the config itself; the heartbeat counter moves with every telemetry post and stays out of it
        return config.put("configRevision", sha256(config.toString().toByteArray())).put("nextHeartbeatSequence", device.deployment.optLong("nextHeartbeatSequence", 1))
    }

    /**
     * The kiosk's readiness (GET /v1/device/kiosks/{kioskId}/readiness): the binding of the config it is sent now, its
     * operational state, its terminal, and a check for each; ready when every check passes.
     */
    private fun readiness(kiosk: JSONObject, device: StubDevice): JSONObject {
        val config = config(kiosk, device)
        val presentation = config.getJSONObject("presentation")
        val binding = JSONObject().put("kioskId", config.getString("kioskId")).put("deviceId", config.getString("deviceId"))
            .put("organizationId", config.getJSONObject("organization").getString("id")).put("locationId", config.getJSONObject("location").getString("id"))
            .put("providerLocationId", config.getJSONObject("provider").getString("locationId")).put("environment", config.getJSONObject("provider").getString("environment"))
            .put("configRevision", config.getString("configRevision")).put("presentationRevision", presentation.getString("revisionId")).put("catalogRevision", presentation.getString("catalogRevisionId"))
        val operational = config.getJSONObject("operational")
        val lifecycle = operational.getString("lifecycle")
        val assigned = device.record.has("terminalId")
        val terminal = JSONObject().put("assigned", assigned).put("terminalId", device.record.opt("terminalId") ?: JSONObject.NULL)
            .put("status", if (assigned) "ONLINE" else "UNASSIGNED").put("source", "SQUARE_DEVICES_GET")
        val catalog = config.getJSONObject("catalog")
        val browse = presentation.getJSONObject("browse")
        val checks = JSONObject().put("backend", true).put("enrollment", device.token.isNotBlank()).put("identity", binding.keys().asSequence().all { binding.getString(it).isNotBlank() })
            .put("lifecycle", lifecycle == "ACTIVE" || lifecycle == "STAGING" && operational.getBoolean("testArmed")).put("maintenance", !operational.getBoolean("maintenance"))
            .put("configuration", config.getJSONObject("location").optString("id").isNotBlank() && config.getJSONObject("provider").optString("locationId").isNotBlank())
            .put("catalog", listOf("authorization", "snapshot", "customerCatalog").all { catalog.optString(it) == "READY" })
            .put("menu", browse.getJSONArray("items").objects().any { item -> item.optJSONArray("variations")?.objects()?.any { it.optString("availability") == "AVAILABLE" } == true })
            .put("assignment", assigned).put("terminal", terminal.getString("status") == "ONLINE")
        return JSONObject().put("schemaVersion", 1).put("ready", checks.keys().asSequence().all { checks.getBoolean(it) }).put("binding", binding)
            .put("operational", operational).put("terminal", terminal).put("checks", checks)
    }

    private fun operational(device: StubDevice) = JSONObject().put("lifecycle", device.deployment.getString("state")).put("maintenance", device.deployment.getBoolean("maintenance"))
        .put("testArmed", device.deployment.getBoolean("testArmed")).put("revision", device.deployment.getLong("revision"))

    private fun operator(kiosk: JSONObject, device: StubDevice, body: JSONObject): JSONObject {
        val operation = body.getString("operation")
        if (operation !in setOf("view", "refresh")) {
            val expected = JSONObject().put("deviceId", kiosk.getString("deviceId")).put("organizationId", kiosk.getJSONObject("organization").getString("id"))
                .put("locationId", kiosk.getJSONObject("location").getString("id")).put("providerLocationId", kiosk.getJSONObject("provider").getString("locationId"))
                .put("environment", kiosk.getJSONObject("provider").getString("environment"))
            if (body.optJSONObject("binding")?.toString() != expected.toString() || !body.optBoolean("confirm")) throw StubFailure(409, "ADMISSION_POLICY_CHANGED", "The binding does not match this kiosk")
        }
        val open = pairings.values.lastOrNull { it.getString("kioskId") == kiosk.getString("kioskId") && it.getString("status") in setOf("PENDING", "PAIRED") }
        fun pairing() = pairings[body.getString("pairingId")]?.takeIf { it.getString("kioskId") == kiosk.getString("kioskId") } ?: throw StubFailure(404, "TERMINAL_PAIRING_NOT_FOUND", "No such pairing")
        return when (operation) {
            "view", "refresh" -> JSONObject().put("terminal", JSONObject().put("terminalId", device.record.opt("terminalId") ?: JSONObject.NULL)
                .put("status", if (device.record.has("terminalId")) "ONLINE" else "UNASSIGNED").put("observedAt", Instant.now().toString()).put("source", "SQUARE_DEVICES_GET"))
                .put("pairing", open ?: JSONObject.NULL).put("pairingAvailable", true).put("operational", operational(device))
            "pair" -> pairings.values.firstOrNull { it.getString("requestKey") == body.getString("requestKey") } ?: run {
                if (body.optString("expectedTerminalId") != device.record.optString("terminalId")) throw StubFailure(409, "TERMINAL_ASSIGNMENT_CHANGED", "The assigned terminal changed")
                if (open != null) throw StubFailure(409, "TERMINAL_PAIRING_IN_PROGRESS", "A pairing is open")
                newPairing(kiosk, body.getString("requestKey"))
            }
            "poll" -> pairing()
            "replace" -> pairing().put("status", "CANCELED").let { newPairing(kiosk, UUID.randomUUID().toString()) }
            "cancelPairing", "cancel" -> pairing().put("status", "CANCELED")
            "assign" -> {
                val pairing = pairing()
                if (pairing.getString("status") != "PAIRED") throw StubFailure(409, "TERMINAL_NOT_ONLINE", "The terminal has not signed in")
                device.record.put("terminalId", pairing.getString("terminalId"))
                pairing.put("status", "ASSIGNED")
            }
            "lifecycle" -> {
                val state = device.deployment
                if (body.getLong("expectedRevision") != state.getLong("revision")) throw StubFailure(409, "ADMISSION_POLICY_CHANGED", "The lifecycle changed")
                if (state.getString("state") == "PROVISIONING") {
                    if (!device.record.has("terminalId")) throw StubFailure(409, "CONTROLLED_TEST_PREREQUISITES_INCOMPLETE", "Assign a terminal first")
                    state.put("state", "STAGING")
                } else state.put("testArmed", body.getBoolean("testArmed"))
                state.put("revision", state.getLong("revision") + 1)
                JSONObject().put("operational", operational(device))
            }
            else -> throw StubFailure(400, "INVALID_REQUEST", "Unknown operation $operation")
        }
    }

    private fun newPairing(kiosk: JSONObject, requestKey: String): JSONObject {
        val code = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ"[backend.random.nextInt(24)] }.joinToString("")
        return JSONObject().put("pairingId", UUID.randomUUID().toString()).put("requestKey", requestKey).put("kioskId", kiosk.getString("kioskId"))
            .put("status", "PENDING").put("code", code).put("pairBy", Instant.now().plusSeconds(300).toString()).put("terminalId", JSONObject.NULL)
            .also { pairings[it.getString("pairingId")] = it }
    }

    /** The native cart (itemId, variationId, quantity, modifierIds; tipChoice with amountMinor) in the legacy quote's form. */
    private fun legacyBody(cart: JSONObject): JSONObject {
        val tip = cart.optJSONObject("tipChoice") ?: JSONObject().put("type", "NONE")
        if (tip.has("amountMinor")) tip.put("amount", tip.getInt("amountMinor"))
        val lines = cart.getJSONArray("lines").objects().map { JSONObject().put("variationId", it.getString("variationId")).put("quantity", it.getInt("quantity")).put("modifierIds", it.optJSONArray("modifierIds") ?: JSONArray()) }
        if (lines.size !in 1..50) throw StubFailure(400, "INVALID_REQUEST", "1-50 lines")
        return JSONObject().put("lines", JSONArray(lines)).put("tip", tip).put("dining", cart.getString("diningMode"))
    }

    private fun nativeQuote(device: StubDevice, body: JSONObject): JSONObject {
        quotes.values.firstOrNull { it.getString("requestId") == body.getString("requestId") }?.let { return it }
        val quote = orders.quote(device, legacyBody(body))
        return quote.put("quoteId", UUID.randomUUID().toString()).put("requestId", body.getString("requestId")).also { quotes[it.getString("quoteId")] = it }
    }
}
