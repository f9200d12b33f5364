/*
 * Gates and checks a move of the kiosk runtime between backends: an idle-kiosk test, an endpoint
 * test, then a comparison of device and deployment JSON from both sides. The predicates return
 * false to refuse, and the identity check throws IOException on the first mismatch.
 */
package com.bribetec.kiosk

import org.json.JSONObject
import java.io.IOException

/**
 * True only on the preflight or welcome screen, with blank checkout id and request key and no
 * active customer.
 */
fun runtimeMigrationAllowed(
    screen: String,
    checkoutId: String,
    requestKey: String,
    customerActive: Boolean,
): Boolean =
    screen in setOf("preflight", "welcome") && checkoutId.isBlank() &&
        requestKey.isBlank() && !customerActive

fun trustedRuntimeTarget(
    source: String,
    target: String,
    environment: String,
): Boolean = runCatching {
    val sourceUri = java.net.URI(source)
    val targetUri = java.net.URI(target)
    // The target must equal the source exactly, so the URI checks below hold for both; any URI
    // parse failure is caught by runCatching and yields false.
    source == "https://api.vendor.example" &&
        target == source &&
        environment == "PRODUCTION" &&
        sourceUri.scheme == "https" &&
        targetUri.host == "api.vendor.example" &&
        targetUri.port == -1 &&
        targetUri.userInfo == null &&
        targetUri.query == null &&
        targetUri.fragment == null &&
        targetUri.path.isBlank()
}.getOrDefault(false)

@Throws(IOException::class)
fun verifyRuntimeIdentity(
    sourceDevice: JSONObject,
    sourceDeployment: JSONObject,
    targetDevice: JSONObject,
    targetDeployment: JSONObject,
) {
    // optString reads a missing key as an empty string, so the id must be non-blank on the source
    // and equal on the target; for the other keys, absent on both sides still matches.
    if (
        sourceDevice.optString("id").isBlank() ||
        sourceDevice.optString("id") != targetDevice.optString("id")
    ) {
        throw java.io.IOException("Runtime migration device identity mismatch")
    }
    for (key in listOf("name", "orderPrefix")) {
        if (sourceDevice.optString(key) != targetDevice.optString(key)) {
            throw java.io.IOException(
                "Runtime migration device settings mismatch",
            )
        }
    }
    // Deployment binding state and confirmed placement facts must match
    // between source and target.
    for (key in listOf("state", "channel", "terminalId", "locationId")) {
        if (sourceDeployment.optString(key) != targetDeployment.optString(key)) {
            throw java.io.IOException(
                "Runtime migration $key mismatch",
            )
        }
    }
    // optBoolean reads a missing flag as false, so absent on one side and false on the other
    // passes.
    if (
        sourceDeployment.optBoolean("locationConfirmed") !=
        targetDeployment.optBoolean("locationConfirmed")
    ) {
        throw java.io.IOException(
            "Runtime migration location confirmation mismatch",
        )
    }
}
