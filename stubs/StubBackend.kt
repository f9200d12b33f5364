// Stands in for the kiosk's backend, which can't be had here: the legacy device API under any base path
// (e.g. https://kiosk-api.example/staging + /device) and the connectivity probe, served over HTTPS on 127.0.0.1
// for every host in stubs/hosts. It works from its own data files (stubs/data). The person who approves a
// device pairing is not rebuilt: a pairing stays PENDING until the control call POST /_stub/pairings/{id or code}/approve
// (made by a test, or by hand) approves it. Errors are non-2xx answers with {"code": ..., "message": ...}.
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

class StubBackend(private val data: File = File(System.getProperty("stub.data", "stubs/data"))) {
    class Failure(val status: Int, val code: String, message: String) : Exception(message)

    private class Reply(val status: Int, val bytes: ByteArray, val type: String = "application/json")

    private class Call(val method: String, val route: List<String>, val host: String, private val ex: HttpExchange, val body: JSONObject) {
        fun header(name: String): String? = ex.requestHeaders.getFirst(name)
    }

    private class Pairing(val id: String, val code: String, val secret: String, val expiresAt: Long) {
        var state = "PENDING"
        var token = ""
    }

    private val pairings = LinkedHashMap<String, Pairing>()
    private val devices = LinkedHashMap<String, JSONObject>() // device token -> device record
    private val random = SecureRandom()
    private var server: HttpsServer? = null

    /** Serves HTTPS on 127.0.0.1:[port] with the key in the PKCS12 that javax.net.ssl.trustStore names (made by the build). */
    fun start(port: Int = 443): StubBackend {
        val store = System.getProperty("javax.net.ssl.trustStore") ?: "target/tls/stub.p12"
        val password = (System.getProperty("javax.net.ssl.trustStorePassword") ?: "changeit").toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream(store).use { load(it, password) } }
        val managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, password) }.keyManagers
        // TLS from Conscrypt: SunJSSE cannot serve in a JVM where Robolectric made Conscrypt provider #1
        val tls = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider()).apply { init(managers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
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
        devices[pairing.token] = template("device.json").put("id", UUID.randomUUID().toString())
        return pairingJson(pairing)
    }

    /** Control call: the pairing runs out (as when its time is up). */
    @Synchronized fun expirePairing(idOrCode: String): JSONObject = pairingJson(open(idOrCode).apply { state = "EXPIRED" })

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val segments = ex.requestURI.path.split("/").filter { it.isNotEmpty() }
            // the base address may carry a path prefix (/staging): the route starts at the first segment the API knows
            val start = segments.indexOfFirst { it in ROOTS }.takeIf { it >= 0 } ?: throw Failure(404, "NOT_FOUND", "No such path")
            val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
            synchronized(this) { route(Call(ex.requestMethod, segments.drop(start), host, ex, if (text.isBlank()) JSONObject() else JSONObject(text))) }
        } catch (failure: Failure) {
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

    private fun route(call: Call): Reply {
        val r = call.route
        val path = r.joinToString("/")
        return when {
            path == "generate_204" -> Reply(204, ByteArray(0), "text/plain")
            call.method == "POST" && path == "pairings" -> json(createPairing())
            call.method == "GET" && r.size == 2 && r[0] == "pairings" -> json(pairingJson(claimed(call, r[1])))
            call.method == "POST" && r.size == 3 && r[0] == "pairings" && r[2] == "cancel" ->
                json(pairingJson(claimed(call, r[1]).apply { state = "CANCELLED" }))
            call.method == "POST" && r.size == 4 && r[0] == "_stub" && r[1] == "pairings" && r[3] == "approve" -> json(approvePairing(r[2]))
            call.method == "POST" && r.size == 4 && r[0] == "_stub" && r[1] == "pairings" && r[3] == "expire" -> json(expirePairing(r[2]))
            call.method == "GET" && path == "device" -> json(device(call))
            call.method == "POST" && path == "device/settings" -> json(saveSettings(device(call), call.body))
            call.method == "GET" && path == "menu" -> json(device(call).let { template("menu.json") })
            call.method == "GET" && path == "config" -> json(device(call).let { config(call.host) })
            call.method == "GET" && r.size == 2 && r[0] == "media" -> media(r[1])
            else -> throw Failure(404, "NOT_FOUND", "No route for ${call.method} /$path")
        }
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
    private fun claimed(call: Call, id: String): Pairing {
        val pairing = pairings[id] ?: throw Failure(404, "PAIRING_NOT_FOUND", "No such pairing")
        val secret = call.header("X-Pairing-Secret") ?: throw Failure(401, "PAIRING_SECRET_REQUIRED", "X-Pairing-Secret is missing")
        if (secret != pairing.secret) throw Failure(403, "PAIRING_SECRET_INVALID", "X-Pairing-Secret does not match")
        if (pairing.state == "PENDING" && System.currentTimeMillis() > pairing.expiresAt) pairing.state = "EXPIRED"
        if (pairing.state == "EXPIRED" || pairing.state == "CANCELLED") throw Failure(410, "PAIRING_EXPIRED", "Pairing ${pairing.state.lowercase()}")
        return pairing
    }

    private fun open(idOrCode: String): Pairing {
        val pairing = pairings[idOrCode] ?: pairings.values.lastOrNull { it.code.equals(idOrCode, ignoreCase = true) }
            ?: throw Failure(404, "PAIRING_NOT_FOUND", "No such pairing")
        if (pairing.state != "PENDING") throw Failure(409, "PAIRING_NOT_PENDING", "Pairing is ${pairing.state}")
        return pairing
    }

    /** The device whose token the call carries as "Authorization: Bearer ..."; 401 otherwise. */
    private fun device(call: Call): JSONObject = devices[call.header("Authorization").orEmpty().removePrefix("Bearer ").trim()]
        ?: throw Failure(401, "DEVICE_TOKEN_INVALID", "Device authorization is not valid")

    private fun saveSettings(device: JSONObject, body: JSONObject): JSONObject {
        val name = body.optString("name").trim()
        val prefix = body.optString("orderPrefix")
        if (name.isEmpty() || name.length > 120 || !prefix.matches(ORDER_PREFIX)) throw Failure(400, "INVALID_REQUEST", "name 1-120 characters, orderPrefix A-Z 0-9 -")
        if (devices.values.any { it !== device && it.optString("orderPrefix") == prefix }) throw Failure(409, "DUPLICATE_ORDER_PREFIX", "Order prefix in use")
        return device.put("name", name).put("orderPrefix", prefix)
    }

    /** The config with every media entry's url, hash and bytes taken from its file in stubs/data/media. */
    private fun config(host: String): JSONObject {
        val config = template("config.json")
        val ui = config.getJSONObject("customerUi")
        (ui.getJSONArray("assets").objects() + ui.getJSONObject("attract").getJSONArray("items").objects()).forEach { entry ->
            val bytes = File(data, "media/" + entry.remove("file")).readBytes()
            entry.put("url", "https://$host/media/${entry.getString("id")}.${entry.getString("ext")}").put("hash", sha256(bytes)).put("bytes", bytes.size)
            entry.remove("ext")
        }
        return config
    }

    private fun media(name: String): Reply {
        val config = template("config.json").getJSONObject("customerUi")
        val entry = (config.getJSONArray("assets").objects() + config.getJSONObject("attract").getJSONArray("items").objects())
            .firstOrNull { "${it.getString("id")}.${it.getString("ext")}" == name } ?: throw Failure(404, "MEDIA_NOT_FOUND", "No such media")
        return Reply(200, File(data, "media/" + entry.getString("file")).readBytes(), if (name.endsWith(".png")) "image/png" else "application/octet-stream")
    }

    private fun template(name: String) = JSONObject(File(data, name).readText())
    private fun secret() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also { random.nextBytes(it) })
    private fun json(body: JSONObject) = Reply(200, body.toString().toByteArray())
    private fun failure(status: Int, code: String, message: String) = Reply(status, JSONObject().put("code", code).put("message", message).toString().toByteArray())

    companion object {
        private val ROOTS = setOf("generate_204", "pairings", "_stub", "device", "menu", "config", "media")
        private const val CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        private const val PAIRING_TTL_MS = 10 * 60 * 1000L
        private val ORDER_PREFIX = Regex("^[A-Z0-9](?:[A-Z0-9-]{0,10}[A-Z0-9])?$")
        private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
        fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
