/*
 * Formats a three-line media summary: the presentation revision of the active and pending configs,
 * then asset counts from two JSON diagnostics entries in shared preferences.
 */
package com.bribetec.kiosk

import android.content.SharedPreferences
import org.json.JSONObject

fun mediaDiagnosticsSummary(
    prefs: SharedPreferences,
    config: KioskConfig,
    pending: KioskConfig?
): String = "Presentation ${mediaDiagnosticsSummaryRevision(config)} · pending ${mediaDiagnosticsSummaryRevision(pending)}\nProduct media: ${mediaDiagnosticsSummaryCounts(prefs, "productMediaDiagnostics")}\nPresentation media: ${mediaDiagnosticsSummaryCounts(prefs, "presentationMediaDiagnostics")}"

private fun mediaDiagnosticsSummaryRevision(config: KioskConfig?): String =
    runCatching {
        // A null config, a parse failure, or a revision that is not 36 lowercase-hex-or-hyphen
        // characters all yield "Unknown".
        JSONObject(config?.raw() ?: "{}")
            .optJSONObject("presentation")
            ?.optString("revisionId")
            ?.takeIf { Regex("[0-9a-f-]{36}").matches(it) }
    }.getOrNull() ?: "Unknown"

private fun mediaDiagnosticsSummaryCounts(preferences: SharedPreferences, key: String): String {
    val value = runCatching { JSONObject(preferences.getString(key, "{}") ?: "{}") }.getOrElse { JSONObject() }
    // Missing or malformed stored JSON both end up here, as an empty object.
    if (!value.has("requiredAssets")) return "No observation"
    // Negative stored counts are clamped to zero, so -3 shows as 0.
    val required = value.optInt("requiredAssets").coerceAtLeast(0)
    val ready = value.optInt("assetsReady").coerceAtLeast(0)
    val failed = value.optInt("assetsFailed").coerceAtLeast(0)
    // An absent cacheBytes prints "Unknown" rather than 0.
    val cacheBytes = if (value.has("cacheBytes")) value.optLong("cacheBytes").coerceAtLeast(0) else null
    return "$ready/$required assets ready, $failed failed, ${cacheBytes ?: "Unknown"} cache bytes"
}
