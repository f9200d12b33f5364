package com.quamebex.kiosk

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

// Startup preflight routine: it checks connectivity, fetches device and deployment state,
// computes the startup readiness and records it. The helpers it uses are declared elsewhere
// in this file:
//   fun readBase(base: MutableState<String>): String
//   fun readToken(token: MutableState<String>): String
//   fun readScreen(screen: MutableState<String>): String
//   fun readCustomerSessionActive(state: MutableState<Boolean>): Boolean
//   fun readSyncBusy(state: MutableState<Boolean>): Boolean
//   fun readStartup(state: MutableState<StartupReadiness>): StartupReadiness
//   fun writeStartup(state: MutableState<StartupReadiness>, readiness: StartupReadiness)
//   fun writeHealthCheckedAt(state: MutableLongState, value: Long)
//   fun localReadiness(localPrinter: LocalPrinterController, menu: MutableState<JSONObject>, pendingConfig: MutableState<KioskConfig>, config: MutableState<KioskConfig>, customerAssets: MutableState<Map<String, File>>, media: MutableState<List<MediaEntry>>): JSONObject
//   fun setScreen(state: MutableState<String>, value: String)
//   fun readCheckoutId(state: MutableState<String>): String
//   fun readRequestKey(state: MutableState<String>): String

private suspend fun preflight(mutex: Mutex, deviceState: DeviceConfigurationState, connectivity: ConnectivityController, localPrinter: LocalPrinterController, deployment: JSONObject, syncBusy: MutableState<Boolean>, startup: MutableState<StartupReadiness>, base: MutableState<String>, token: MutableState<String>, menu: MutableState<JSONObject>, pendingConfig: MutableState<KioskConfig>, config: MutableState<KioskConfig>, customerAssets: MutableState<Map<String, File>>, media: MutableState<List<MediaEntry>>, healthCheckedAt: MutableLongState, screen: MutableState<String>, checkoutId: MutableState<String>, requestKey: MutableState<String>, customerSessionActive: MutableState<Boolean>, visible: Boolean) {
    // Skip while a sync is running or another holder already owns the mutex.
    if (readSyncBusy(syncBusy)) return
    // tryLock means overlapping calls return at once instead of queueing; the early returns sit
    // before the try, so unlock only runs when the lock was taken.
    if (!mutex.tryLock()) return
    try {
        if (visible) writeStartup(startup, readStartup(startup).copy(startupChecking = true))
        // Cached values; the catch path reports whatever was learned before the failure.
        var backend = false
        // Seeds come from cached device state, so a failure before the payload arrives reports
        // what was already known.
        var enrolled = deviceState.device.has("id")
        var configured = deviceState.locationConfirmed
        var online = false
        try {
            connectivity.check(boot = true)
            val payload = boundedSyncRetry { KioskNetwork.json(readBase(base), "/device/preflight", headers = mapOf("Authorization" to "Bearer ${readToken(token)}"), client = ConnectivityController.statusClient) }
            backend = payload.optBoolean("backend")
            enrolled = payload.optBoolean("enrollment")
            configured = payload.optBoolean("configuration")
            val terminal = payload.optJSONObject("terminal")
            // A missing terminal object counts as offline.
            online = terminal?.optBoolean("online") ?: false
            // getJSONObject throws when "device" is missing, which sends the whole check down the
            // failure path.
            deviceState.acceptDeployment(payload.getJSONObject("device"))
            terminal?.let(deviceState::acceptTerminal)
            // Printer recovery gets at most 5 seconds; on timeout the result is dropped and
            // readiness is read from the printer's current state.
            if (localPrinter.enabled) withTimeoutOrNull(5_000L) { localPrinter.recover() }
            val local = localReadiness(localPrinter, menu, pendingConfig, config, customerAssets, media)
            val currentDeployment = deviceState.deployment
            val providerReported = !currentDeployment.optBoolean("maintenance") && customerEntryPermitted(currentDeployment.optString("state"), currentDeployment.optBoolean("testArmed"))
            // Configuration counts only when the backend and the local config cache both agree.
            writeStartup(startup, StartupReadiness(backend, enrolled, configured && local.optBoolean("configReady"), online, local.optBoolean("menuReady"), local.optBoolean("assetsReady"), localPrinter.enabled, local.optBoolean("printerConnected"), providerReported, false, when {
                !online -> "Terminal status unavailable or offline — Retry status in Operator Mode. Assignment is preserved."
                !configured -> "Complete location configuration in Operator Mode."
                !(local.optBoolean("menuReady") && local.optBoolean("assetsReady")) -> "Menu / assets need Sync Now. Previous cache is retained."
                deployment.optString("state") == "STAGING" -> "STAGING — owner validation only. Complete provisioning before customer use."
                else -> "Startup checks complete."
            }, payload.optString("configurationReason", "Merchant/location incomplete"), localPrinter.connectionState.label, deviceState.assignedId.isNotBlank(), deviceState.statusFailure.ifBlank { deviceState.terminal.optString("status", "Unknown") }))
            writeHealthCheckedAt(healthCheckedAt, System.currentTimeMillis())
            // Moves to welcome only from the preflight screen, so a check that finishes while
            // another screen is showing leaves that screen alone.
            if (visible && readStartup(startup).ready && readScreen(screen) == "preflight") setScreen(screen, "welcome")
        } catch (error: Exception) {
            // Real cancellation is rethrown so the coroutine stops, but a timeout is handled as a
            // failed check and still writes the cached report below.
            if (error is CancellationException && error !is TimeoutCancellationException) throw error
            // Zero records that no health check has succeeded.
            writeHealthCheckedAt(healthCheckedAt, 0L)
            deviceState.unavailable(connectivityError(error, connectivity.value))
            connectivity.failed(error)
            // When the production backend fails, verify the runtime identity against the staging bridge if migration is allowed.
            if (readBase(base) == "https://kiosk-api.shop.example" && deviceState.device.has("id") && runtimeMigrationAllowed(readScreen(screen), readCheckoutId(checkoutId), readRequestKey(requestKey), readCustomerSessionActive(customerSessionActive)) && connectivity.value.network != false) {
                val probeBase: String = "https://kiosk-api.shop.example/staging"
                try {
                    val deviceProbe = KioskNetwork.json(probeBase, "/device", headers = mapOf("Authorization" to "Bearer ${readToken(token)}"), client = ConnectivityController.probeClient)
                    val deploymentProbe = KioskNetwork.json(probeBase, "/device/deployment", headers = mapOf("Authorization" to "Bearer ${readToken(token)}"), client = ConnectivityController.probeClient)
                    verifyRuntimeIdentity(deviceState.device, deviceState.deployment, deviceProbe, deploymentProbe)
                    // The probed deployment is kept only when verifyRuntimeIdentity returns
                    // without throwing.
                    deviceState.acceptDeployment(deploymentProbe)
                } catch (bridgeError: Exception) {
                    // Cancellation, including timeouts, is rethrown; any other probe failure is
                    // ignored and the original error is reported.
                    if (bridgeError is CancellationException) throw bridgeError
                }
            }
            val local = localReadiness(localPrinter, menu, pendingConfig, config, customerAssets, media)
            // On failure, provider readiness is always false and the config cache is not checked,
            // so a cached report never allows customer entry.
            writeStartup(startup, StartupReadiness(backend, enrolled, configured, online, local.optBoolean("menuReady"), local.optBoolean("assetsReady"), localPrinter.enabled, local.optBoolean("printerConnected"), false, false, "${connectivityError(error, connectivity.value)} Cached configuration is retained.", if (configured) "Ready — cached" else "Confirm location", localPrinter.connectionState.label, deviceState.assignedId.isNotBlank(), deviceState.statusFailure))
        }
    } finally {
        mutex.unlock()
    }
}
