/*
 * Gates moving the kiosk to another backend runtime and starting customer sessions: the boolean
 * checks decide whether the kiosk is idle, healthy and pointed at an allowed URI, and the identity
 * check throws IOException when device or deployment settings differ between source and target
 * runtimes. The functions are independent; none calls another, so callers must combine them.
 */
package com.quamebex.kiosk

import java.io.IOException
import java.net.URI
import org.json.JSONObject

internal const val CUSTOMER_HEALTH_MAX_AGE = 120_000L

/**
 * True only if readiness holds, a check was recorded (checkedAt above 0) and is under 120,000 ms
 * old, and backend and terminal are both up; e.g. checked at 1,000 and now 121,000 gives age
 * 120,000, which fails the strict less-than.
 */
internal fun customerMayBegin(readiness: StartupReadiness, checkedAt: Long, backendReady: Boolean,
    terminalOnline: Boolean, now: Long = System.currentTimeMillis()): Boolean =
    readiness.ready && checkedAt > 0L && now - checkedAt < CUSTOMER_HEALTH_MAX_AGE &&
        backendReady && terminalOnline

internal fun runtimeMigrationAllowed(screen: String, checkoutId: String, requestKey: String,
    customerActive: Boolean): Boolean =
    screen in setOf("preflight", "welcome") && checkoutId.isBlank() && requestKey.isBlank() &&
        !customerActive

/**
 * Any URI parse error yields false; both URIs must use https on the same host with no explicit
 * port, and the target may carry no user info, query or fragment.
 */
internal fun trustedRuntimeTarget(source: String, target: String, environment: String): Boolean =
    runCatching {
        val original = URI(source)
        val replacement = URI(target)
        original.scheme == "https" && replacement.scheme == "https" &&
            original.host == "kiosk-api.example" &&
            replacement.host == original.host && original.port == -1 && replacement.port == -1 &&
            replacement.userInfo == null && replacement.query == null && replacement.fragment == null &&
            replacement.path == when (environment) {
                "STABLE" -> ""
                "STAGING" -> "/staging"
                else -> "invalid"
            }
    }.getOrDefault(false)

@Throws(IOException::class)
internal fun verifyRuntimeIdentity(sourceDevice: JSONObject, sourceDeployment: JSONObject,
    targetDevice: JSONObject, targetDeployment: JSONObject) {
    val sourceId = sourceDevice.optString("id")
    // A blank source id is rejected even when the target id is also blank.
    if (sourceId.isBlank() || sourceId != targetDevice.optString("id")) {
        throw IOException("Runtime migration device identity mismatch")
    }
    // optString returns an empty string for missing keys, so a field absent on both sides counts
    // as equal.
    listOf("name", "orderPrefix").forEach { field ->
        if (sourceDevice.optString(field) != targetDevice.optString(field)) {
            throw IOException("Runtime migration device settings mismatch")
        }
    }
    listOf("state", "channel", "terminalId", "locationId").forEach { field ->
        if (sourceDeployment.optString(field) != targetDeployment.optString(field)) {
            throw IOException("Runtime migration $field mismatch")
        }
    }
    // optBoolean defaults to false, so a flag missing on one side equals false on the other.
    if (sourceDeployment.optBoolean("locationConfirmed") != targetDeployment.optBoolean("locationConfirmed")) {
        throw IOException("Runtime migration location confirmation mismatch")
    }
}
