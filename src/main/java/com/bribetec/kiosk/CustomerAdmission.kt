package com.bribetec.kiosk

import java.security.MessageDigest
import org.json.JSONObject

const val TERMINAL_FRESHNESS_MS = 120_000L
const val ADMISSION_FRESHNESS_MS = 120_000L

/**
 * Any missing field throws JSONException. Both callers turn that into a false result through
 * runCatching.
 */
fun admissionBinding(c: JSONObject): JSONObject = JSONObject()
    .put("kioskId", c.getString("kioskId"))
    .put("deviceId", c.getString("deviceId"))
    .put("organizationId", c.getJSONObject("organization").getString("id"))
    .put("locationId", c.getJSONObject("location").getString("id"))
    .put("providerLocationId", c.getJSONObject("provider").getString("locationId"))
    .put("environment", c.getJSONObject("provider").getString("environment"))
    .put("configRevision", c.getString("configRevision"))
    .put("presentationRevision", c.getJSONObject("presentation").getString("revisionId"))
    .put("catalogRevision", c.getJSONObject("presentation").getString("catalogRevisionId"))

/**
 * Only `a` must have every key non-blank. A key missing from `b` reads as "", which never matches,
 * so `a` acts as the reference binding.
 */
fun sameAdmissionBinding(a: JSONObject, b: JSONObject): Boolean = listOf(
    "kioskId", "deviceId", "organizationId", "locationId", "providerLocationId",
    "environment", "configRevision", "presentationRevision", "catalogRevision",
).all { key -> a.has(key) && !a.isNull(key) && a.getString(key).isNotBlank() && a.getString(key) == b.optString(key) }

/**
 * Any thrown exception, including a validation failure or a missing key, yields false rather than
 * propagating.
 */
fun operationalPlatformMenuReady(config: KioskConfig, menu: JSONObject?): Boolean = runCatching {
    val platformConfig = JSONObject(config.raw())
    validatePlatformConfig(platformConfig)
    if (menu == null) return false
    val binding = admissionBinding(platformConfig)
    val configuredRevision = platformConfig.getJSONObject("catalog").optString("revisionId")
    // A blank configured catalog revision skips this comparison.
    if (configuredRevision.isNotBlank() && configuredRevision != binding.getString("catalogRevision")) return false
    val boundMenu = menu.getJSONObject("_admissionBinding")
    if (!sameAdmissionBinding(binding, boundMenu) ||
        menu.optString("revisionId") != binding.getString("catalogRevision") ||
        menu.optString("presentationRevisionId") != binding.getString("presentationRevision")
    ) return false
    // Revision checks prove the catalog is current; only an available, priced
    // item in a rendered category proves it is usable.
    val categories = renderedMenuCategories(menu).map { it.getString("id") }.toSet()
    categories.isNotEmpty() && menu.getJSONArray("items").objects().any { item ->
        if (item.optBoolean("unsupported")) return@any false
        // An item without categoryIds can never count as usable.
        val itemCategories = item.optJSONArray("categoryIds")?.objectsOrStrings() ?: return@any false
        itemCategories.any { it in categories } && item.optJSONArray("variations")?.objects()
            ?.any { it.optString("availability") == "AVAILABLE" && it.optJSONObject("price") != null } == true
    }
}.getOrDefault(false)

fun admissionFingerprint(
    base: String,
    credential: String,
    config: KioskConfig,
    menu: JSONObject?,
    deployment: JSONObject,
    networkEpoch: Long,
    assetStamp: String = "",
): String {
    // Media tenancy and revision fields are left out of the fingerprint.
    val compatibilityMenu = menu?.let {
        // Parsing the serialized text gives a separate copy, so the removals never change the
        // caller's menu.
        JSONObject(it.toString()).apply { remove("_mediaTenant"); remove("_mediaRevision") }.toString()
    }
    val parts = listOf(
        base, credential, config.raw(), compatibilityMenu,
        deployment.toString(), networkEpoch.toString(), assetStamp,
    )
    // The NUL separator keeps part boundaries distinct, so "ab"+"c" and "a"+"bc" hash differently.
    // A null menu joins as the text "null".
    return MessageDigest.getInstance("SHA-256")
        .digest(parts.joinToString("\u0000").toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
}

/**
 * A malformed or partial readiness document yields false through the caught exception.
 */
fun authoritativeAdmissionReady(config: KioskConfig, r: JSONObject): Boolean = runCatching {
    val platformConfig = JSONObject(config.raw())
    validatePlatformConfig(platformConfig)
    val configuredBinding = admissionBinding(platformConfig)
    val publishedBinding = r.getJSONObject("binding")
    val operational = r.getJSONObject("operational")
    val terminal = r.getJSONObject("terminal")
    val checks = r.getJSONObject("checks")
    r.getInt("schemaVersion") == 1 &&
        r.getBoolean("ready") &&
        sameAdmissionBinding(configuredBinding, publishedBinding) &&
        customerEntryPermitted(operational.getString("lifecycle"), operational.getBoolean("testArmed")) &&
        !operational.getBoolean("maintenance") &&
        listOf("lifecycle", "maintenance", "testArmed", "revision").all { key ->
            operational.get(key) == platformConfig.getJSONObject("operational").get(key)
        } &&
        platformConfig.getJSONObject("terminal").optBoolean("assignmentVerified") &&
        terminal.getBoolean("assigned") &&
        terminal.getString("terminalId").isNotBlank() &&
        terminal.getString("terminalId") == platformConfig.getJSONObject("terminal").getString("terminalId") &&
        terminal.getString("source") == "SQUARE_DEVICES_GET" &&
        terminal.getString("status") == "ONLINE" &&
        listOf(
            "backend", "enrollment", "identity", "lifecycle", "maintenance", "configuration",
            "catalog", "menu", "assignment", "terminal",
        ).all { checks.getBoolean(it) }
}.getOrDefault(false)
