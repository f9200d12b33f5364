// Stands in for the kiosk's backend, which can't be had here: the legacy device API under any base path
// (e.g. https://kiosk-api.example/staging + /device), the vendor platform's /v1 API and the connectivity probe,
// served over HTTPS on 127.0.0.1 for every host in stubs/hosts (the platform hosts answer the /v1 API only).
// It works from its own data files (stubs/data).
// The person who approves a device pairing and the card terminal are not rebuilt: a pairing, a terminal pairing
// and a checkout stay pending until a control call POST /_stub/... (made by a test, or by hand) settles them.
// Errors are non-2xx answers with {"code": ..., "message": ...}.
package com.bribetec.kiosk.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class StubFailure(val status: Int, val code: String, message: String) : Exception(message)

/** One request: its method, its path from the first segment the API knows (any base prefix dropped), headers and JSON body. */
class StubCall(val method: String, val route: List<String>, val host: String, private val ex: HttpExchange, val body: JSONObject) {
    fun header(name: String): String? = ex.requestHeaders.getFirst(name)

    /** The path segments standing at the pattern's `*`, or null when the call is not [method] [pattern]. */
    fun match(method: String, pattern: String): List<String>? {
        val parts = pattern.split("/")
        if (method != this.method || parts.size != route.size) return null
        if (parts.indices.any { parts[it] != "*" && parts[it] != route[it] }) return null
        return parts.indices.filter { parts[it] == "*" }.map { route[it] }
    }
}

/** A paired device: its token, its record (GET /device) and what the backend keeps for it. */
class StubDevice(val token: String, val record: JSONObject, val deployment: JSONObject) {
    val fee = JSONObject().put("enabled", false).put("name", "Kiosk Fee").put("amount", 0)
    var feeRevision = 1
    val appearance = JSONObject() // merged over config.json for this device
}

class StubBackend(val data: File = File(System.getProperty("stub.data", "stubs/data"))) {
    class Reply(val status: Int, val bytes: ByteArray, val type: String = "application/json")

    private class Pairing(val id: String, val code: String, val secret: String, val expiresAt: Long) {
        var state = "PENDING"
        var token = ""
    }

    private val pairings = LinkedHashMap<String, Pairing>()
    val devices = LinkedHashMap<String, StubDevice>() // by device token
    val random = SecureRandom()
    private val orders = StubOrders(this)
    private val provisioning = StubProvisioning(this)
    private val platform = StubPlatform(this, orders)
    private var server: HttpsServer? = null

    /** Serves HTTPS on the address stubs/hosts gives the hosts (127.0.0.1), port [port], with the key in the PKCS12 that javax.net.ssl.trustStore names (made by the build). */
    fun start(port: Int = 443): StubBackend {
        val store = System.getProperty("javax.net.ssl.trustStore") ?: "target/tls/stub.p12"
        val password = (System.getProperty("javax.net.ssl.trustStorePassword") ?: "changeit").toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream(store).use { load(it, password) } }
        val managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, password) }.keyManagers
        // TLS from Conscrypt: SunJSSE cannot serve in a JVM where Robolectric made Conscrypt provider #1
        val tls = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider()).apply { init(managers, null, null) }
        // several checkouts of the project may test on one machine: wait (up to 2 min) for the port to be free
        val address = runCatching { java.net.InetAddress.getByName("kiosk-api.example") }.getOrElse { java.net.InetAddress.getLoopbackAddress() }
        val deadline = System.currentTimeMillis() + 120_000
        var bound: HttpsServer? = null
        while (bound == null) {
            try { bound = HttpsServer.create(InetSocketAddress(address, port), 0) } catch (busy: java.net.BindException) {
                if (System.currentTimeMillis() > deadline) throw busy
                Thread.sleep(500)
            }
        }
        server = bound.apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { handle(it) }
            start()
        }
        return this
    }

    fun stop() = server?.stop(0)

    /** Control call: the person approving a device pairing, by pairing id or by the code the kiosk shows. */
    @Synchronized fun approvePairing(idOrCode: String): JSONObject {
        val pairing = open(idOrCode)
        pairing.token = secret()
        pairing.state = "APPROVED"
        devices[pairing.token] = StubDevice(pairing.token, template("device.json").put("id", UUID.randomUUID().toString()), template("deployment.json"))
        return pairingJson(pairing)
    }

    /** Control call: the pairing runs out (as when its time is up). */
    @Synchronized fun expirePairing(idOrCode: String): JSONObject = pairingJson(open(idOrCode).apply { state = "EXPIRED" })

    /** Control call: the card terminal approves (or declines) the payment of a checkout. */
    @Synchronized fun settleCheckout(id: String, approved: Boolean): JSONObject = orders.settle(id, approved)

    /** Control call: the newest heartbeat a platform kiosk posted, or null. */
    @Synchronized fun platformTelemetry(kioskId: String): JSONObject? = platform.telemetry(kioskId)

    /** Control call: the platform's separate financial acceptance of a kiosk; its config then says paymentReady. */
    @Synchronized fun acceptPlatformPayments(kioskId: String) { platform.acceptPayments(kioskId) }

    /** Control call: the card terminal accepts the device code of a terminal pairing. */
    @Synchronized fun approveTerminalPairing(idOrCode: String): JSONObject = platform.approve(idOrCode) ?: provisioning.approve(idOrCode)

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val segments = ex.requestURI.path.split("/").filter { it.isNotEmpty() }
            // the base address may carry a path prefix (/staging): the route starts at the first segment the API knows
            val start = segments.indexOfFirst { it in ROOTS }.takeIf { it >= 0 } ?: throw StubFailure(404, "NOT_FOUND", "No such path")
            val host = ex.requestHeaders.getFirst("Host").orEmpty()
            synchronized(this) { route(StubCall(ex.requestMethod, segments.drop(start), host, ex, if (text.isBlank()) JSONObject() else JSONObject(text))) }
        } catch (failure: StubFailure) {
            failure(failure.status, failure.code, failure.message.orEmpty())
        } catch (bad: JSONException) {
            failure(400, "INVALID_REQUEST", bad.message.orEmpty())
        } catch (crash: Exception) {
            failure(500, "INTERNAL", crash.toString())
        }
        ex.responseHeaders.set("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (reply.status == 204) -1 else reply.bytes.size.toLong())
        ex.responseBody.use { if (reply.status != 204) it.write(reply.bytes) }
    }

    private fun route(call: StubCall): Reply {
        if (call.route == listOf("generate_204")) return Reply(204, ByteArray(0), "text/plain")
        if (call.match("GET", "v1/devices/*/presentation-assets/*") != null) return Reply(200, platform.asset(call), "image/png")
        if (call.route[0] == "v1") return json(platform.route(call))
        // the platform's hosts serve its /v1 API alone, not the legacy device API
        if (call.host.substringBefore(':') in PLATFORM_HOSTS) throw StubFailure(404, "NOT_FOUND", "No route for ${call.method} /${call.route.joinToString("/")}")
        if (call.route[0] == "media") return media(call.route.last())
        call.match("POST", "pairings")?.let { return json(createPairing()) }
        call.match("GET", "pairings/*")?.let { return json(pairingJson(claimed(call, it[0]))) }
        call.match("POST", "pairings/*/cancel")?.let { return json(pairingJson(claimed(call, it[0]).apply { state = "CANCELLED" })) }
        call.match("POST", "_stub/pairings/*/approve")?.let { return json(approvePairing(it[0])) }
        call.match("POST", "_stub/pairings/*/expire")?.let { return json(expirePairing(it[0])) }
        call.match("POST", "_stub/checkouts/*/approve")?.let { return json(settleCheckout(it[0], true)) }
        call.match("POST", "_stub/checkouts/*/decline")?.let { return json(settleCheckout(it[0], false)) }
        call.match("POST", "_stub/terminal-pairings/*/approve")?.let { return json(approveTerminalPairing(it[0])) }
        call.match("POST", "_stub/platform-kiosks/*/accept-payments")?.let { acceptPlatformPayments(it[0]); return json(JSONObject().put("kioskId", it[0]).put("paymentReady", true)) }
        call.match("GET", "fonts/files/*")?.let { return Reply(200, File(data, "fonts/" + font(it[0].removeSuffix(".ttf")).getString("file")).readBytes(), "font/ttf") }
        val device = device(call)
        call.match("GET", "device")?.let { return json(device.record) }
        call.match("POST", "device/settings")?.let { return json(saveSettings(device, call.body)) }
        call.match("GET", "menu")?.let { return json(template("menu.json")) }
        call.match("GET", "config")?.let { return json(config(device, call.host)) }
        call.match("POST", "device/appearance")?.let {
            device.appearance.put("theme", (device.appearance.optJSONObject("theme") ?: JSONObject()).put("backgroundColor", call.body.opt("backgroundColor").takeIf { it is String && it.matches(COLOR) }))
            return json(config(device, call.host))
        }
        call.match("GET", "fonts/catalog")?.let { return json(template("fonts.json").apply { getJSONArray("families").objects().forEach { it.remove("file") } }) }
        call.match("POST", "fonts/resolve")?.let { return json(resolveFont(call.body.getString("id"), call.host)) }
        call.match("POST", "device/customer-appearance")?.let { customerAppearance(device, call.body, call.host); return json(config(device, call.host)) }
        return json(orders.route(call, device) ?: provisioning.route(call, device) ?: throw StubFailure(404, "NOT_FOUND", "No route for ${call.method} /${call.route.joinToString("/")}"))
    }

    private fun createPairing(): JSONObject {
        val code = (1..6).map { CODE_LETTERS[random.nextInt(CODE_LETTERS.length)] }.joinToString("")
        val pairing = Pairing(UUID.randomUUID().toString(), code, secret(), System.currentTimeMillis() + PAIRING_TTL_MS)
        pairings[pairing.id] = pairing
        return pairingJson(pairing).put("pairingSecret", pairing.secret)
    }

    private fun pairingJson(pairing: Pairing) = JSONObject().put("pairingId", pairing.id).put("pairingCode", pairing.code)
        .put("state", pairing.state).put("expiresAt", pairing.expiresAt).apply { if (pairing.state == "APPROVED") put("token", pairing.token) }

    /** A pairing named by its claimant, who must show the claim secret; 410 once it is expired or cancelled. */
    private fun claimed(call: StubCall, id: String): Pairing {
        val pairing = pairings[id] ?: throw StubFailure(404, "PAIRING_NOT_FOUND", "No such pairing")
        val secret = call.header("X-Pairing-Secret") ?: throw StubFailure(401, "PAIRING_SECRET_REQUIRED", "X-Pairing-Secret is missing")
        if (secret != pairing.secret) throw StubFailure(403, "PAIRING_SECRET_INVALID", "X-Pairing-Secret does not match")
        if (pairing.state == "PENDING" && System.currentTimeMillis() > pairing.expiresAt) pairing.state = "EXPIRED"
        if (pairing.state == "EXPIRED" || pairing.state == "CANCELLED") throw StubFailure(410, "PAIRING_EXPIRED", "Pairing ${pairing.state.lowercase()}")
        return pairing
    }

    private fun open(idOrCode: String): Pairing {
        val pairing = pairings[idOrCode] ?: pairings.values.lastOrNull { it.code.equals(idOrCode, ignoreCase = true) }
            ?: throw StubFailure(404, "PAIRING_NOT_FOUND", "No such pairing")
        if (pairing.state != "PENDING") throw StubFailure(409, "PAIRING_NOT_PENDING", "Pairing is ${pairing.state}")
        return pairing
    }

    /** The device whose token the call carries as "Authorization: Bearer ..."; 401 otherwise. */
    private fun device(call: StubCall): StubDevice = devices[call.header("Authorization").orEmpty().removePrefix("Bearer ").trim()]
        ?: throw StubFailure(401, "DEVICE_TOKEN_INVALID", "Device authorization is not valid")

    private fun saveSettings(device: StubDevice, body: JSONObject): JSONObject {
        val name = body.optString("name").trim()
        val prefix = body.optString("orderPrefix")
        if (name.isEmpty() || name.length > 120 || !prefix.matches(ORDER_PREFIX)) throw StubFailure(400, "INVALID_REQUEST", "name 1-120 characters, orderPrefix A-Z 0-9 -")
        if (devices.values.any { it !== device && it.record.optString("orderPrefix") == prefix }) throw StubFailure(409, "DUPLICATE_ORDER_PREFIX", "Order prefix in use")
        return device.record.put("name", name).put("orderPrefix", prefix)
    }

    /** The three patch shapes the app sends, merged into the device's appearance (theme, customerAppearance, attract duration). */
    private fun customerAppearance(device: StubDevice, patch: JSONObject, host: String) {
        val theme = device.appearance.optJSONObject("theme") ?: JSONObject().also { device.appearance.put("theme", it) }
        val looks = device.appearance.optJSONObject("customerAppearance") ?: JSONObject().also { device.appearance.put("customerAppearance", it) }
        patch.optJSONObject("primaryButtons")?.let { theme.put("buttonBackgroundColor", it.opt("backgroundColor")).put("buttonTextColor", it.opt("textColor")) }
        listOf("contentPanel", "typography", "modifierGrid", "pageTitle").forEach { key -> patch.optJSONObject(key)?.let { looks.put(key, it) } }
        patch.optJSONObject("customerAppearance")?.let { given -> given.keys().forEach { looks.put(it, given.get(it)) } }
        looks.optJSONObject("pageTitle")?.let { title -> (title.remove("fontId") as String?)?.let { title.put("font", resolveFont(it, host)) } }
        val duration = listOf("attractImageDuration", "imageDurationSeconds", "imageDuration").firstNotNullOfOrNull { key -> patch.opt(key) as? Int }
        if (duration != null) device.appearance.put("imageDurationSeconds", duration.coerceIn(3, 120))
    }

    /** config.json with the device's appearance merged in and every media entry's url, hash and bytes taken from its file. */
    private fun config(device: StubDevice, host: String): JSONObject {
        val config = template("config.json")
        device.appearance.optJSONObject("theme")?.let { theme -> theme.keys().forEach { key -> config.getJSONObject("theme").put(key, theme.opt(key) ?: JSONObject.NULL) } }
        device.appearance.optJSONObject("customerAppearance")?.let { config.put("customerAppearance", it) }
        val ui = config.getJSONObject("customerUi")
        if (device.appearance.has("imageDurationSeconds")) ui.getJSONObject("attract").put("imageDurationSeconds", device.appearance.getInt("imageDurationSeconds"))
        mediaEntries(ui).forEach { entry ->
            val bytes = File(data, "media/" + entry.remove("file")).readBytes()
            entry.put("url", "https://$host/media/${entry.getString("id")}.${entry.remove("ext")}").put("hash", sha256(bytes)).put("bytes", bytes.size)
        }
        return config
    }

    private fun media(name: String): Reply {
        val entry = mediaEntries(template("config.json").getJSONObject("customerUi")).firstOrNull { "${it.getString("id")}.${it.getString("ext")}" == name }
            ?: throw StubFailure(404, "MEDIA_NOT_FOUND", "No such media")
        return Reply(200, File(data, "media/" + entry.getString("file")).readBytes(), if (name.endsWith(".png")) "image/png" else "application/octet-stream")
    }

    /** A font of stubs/data/fonts.json: a bundled one as it stands, a served one with its url, sha256 and size. */
    private fun resolveFont(id: String, host: String): JSONObject {
        val font = font(id)
        val file = font.remove("file") as String? ?: return font
        val bytes = File(data, "fonts/$file").readBytes()
        return font.put("url", "https://$host/fonts/files/$id.ttf").put("hash", sha256(bytes)).put("sha256", sha256(bytes)).put("bytes", bytes.size)
    }

    private fun font(id: String) = template("fonts.json").getJSONArray("families").objects().firstOrNull { it.getString("id") == id }
        ?: throw StubFailure(404, "FONT_NOT_FOUND", "No such font")

    private fun mediaEntries(ui: JSONObject) = ui.getJSONArray("assets").objects() + ui.getJSONObject("attract").getJSONArray("items").objects()
    fun template(name: String) = JSONObject(File(data, name).readText())
    fun secret() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also { random.nextBytes(it) })
    private fun json(body: JSONObject) = Reply(200, body.toString().toByteArray())
    private fun failure(status: Int, code: String, message: String) = Reply(status, JSONObject().put("code", code).put("message", message).toString().toByteArray())

    companion object {
        private val PLATFORM_HOSTS = setOf("api.vendor.example", "api.vendor-platform.example", "api.kiosk-vendor.example")
        private val ROOTS = setOf("generate_204", "pairings", "_stub", "device", "menu", "config", "media", "fonts", "quote", "checkouts", "requests", "loyalty", "v1")
        private const val CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        private const val PAIRING_TTL_MS = 10 * 60 * 1000L
        private val ORDER_PREFIX = Regex("^[A-Z0-9](?:[A-Z0-9-]{0,10}[A-Z0-9])?$")
        private val COLOR = Regex("^#[0-9A-Fa-f]{6}$")
        fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
        fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
