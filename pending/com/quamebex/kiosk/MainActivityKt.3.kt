package com.quamebex.kiosk

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Fetches and validates one sync payload with bounded retries, recording each attempt.
// On failure the diagnostics note whether the cached data is still usable before rethrowing.
private suspend fun kioskSyncAllRefresh(
    diagnostics: SyncDiagnostics,
    syncType: String,
    baseState: MutableState<String>,
    tokenState: MutableState<String>,
    menuState: MutableState<JSONObject?>,
    configState: MutableState<KioskConfig>,
    category: String,
    path: String,
): JSONObject {
    diagnostics.begin(category, syncType, path)
    try {
        val value = boundedSyncRetry({ attempt: Int -> diagnostics.attempt(category, attempt) }) {
            validateSyncJson(path, request(baseState.value, tokenState.value, path))
        }
        diagnostics.finish(category)
        return value
    } catch (e: Exception) {
        // On failure, a Catalog sync counts as usable only if the cached menu still has at least
        // one item; other categories fall back to the current config's readiness.
        val usable = if (category == "Catalog") {
            (menuState.value?.optJSONArray("items")?.length() ?: 0) > 0
        } else {
            startupConfigReady(configState.value)
        }
        diagnostics.finish(category, e, usable)
        // Rethrow after recording so the caller still sees the failure.
        throw e
    }
}

fun kioskLocalReadiness(
    printer: LocalPrinterController,
    menuState: androidx.compose.runtime.MutableState<JSONObject?>,
    pendingConfigState: androidx.compose.runtime.MutableState<KioskConfig?>,
    configState: androidx.compose.runtime.MutableState<KioskConfig>,
    customerAssetsState: androidx.compose.runtime.MutableState<Map<String, java.io.File>>,
    mediaState: androidx.compose.runtime.MutableState<List<MediaEntry>>,
): JSONObject {
    // A null menu or missing "items" array counts as not ready.
    val menuReady = ((menuState.value?.optJSONArray("items")?.length() ?: 0) > 0)
    val pendingConfig = pendingConfigState.value
    // A pending config, when present, is checked instead of the applied one.
    val configReady = startupConfigReady(pendingConfig ?: configState.value)
    val assetsReady = startupAssetsReady(customerAssetsState.value, mediaState.value)
    return JSONObject()
        .put("menuReady", menuReady)
        .put("configReady", configReady)
        .put("assetsReady", assetsReady)
        .put("printerEnabled", printer.enabled)
        .put("printerConnected", printer.connectionState == PrinterConnectionState.READY)
}
