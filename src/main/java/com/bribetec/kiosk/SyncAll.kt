package com.bribetec.kiosk

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import org.json.JSONObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Runs a full kiosk sync (catalog, config, media and product images) and updates the UI state.
internal suspend fun syncAll(context: Context, cart: SnapshotStateList<CartLine>, preferences: SharedPreferences, admissionGate: CustomerAdmissionGate, diagnostics: SyncDiagnostics, scope: CoroutineScope, syncBusy: MutableState<Boolean>, startupLoading: MutableState<Boolean>, config: MutableState<KioskConfig>, base: MutableState<String>, token: MutableState<String>, menu: MutableState<JSONObject?>, customerSessionActive: MutableState<Boolean>, screen: MutableState<String>, pendingMenu: MutableState<JSONObject?>, connectivity: ConnectivityController, credentialStore: DeviceCredentialStore, error: MutableState<String>, media: MutableState<List<MediaEntry>>, customerAssets: MutableState<Map<String, File>>, pendingUi: MutableState<MediaSyncResult?>, pendingConfig: MutableState<KioskConfig?>, appearanceStatus: MutableState<String>, syncStatus: MutableState<String>, preflight: Boolean = false, force: Boolean = false) { if (syncBusy.value) return; syncBusy.value = true; try { val syncType = if (force) "Force Full Sync" else if (startupLoading.value) "Normal startup" else "Sync Now"
      // These stay "Failed" unless their step succeeds, and later checks test for the "OK" prefix.
      var menuStatus = "Failed"
      var configStatus = "Failed"
      // A fresh catalog is always saved, but it only replaces the live menu when the cart is empty
      // and no product or payment screen is open. Otherwise it waits in pendingMenu so an order in
      // progress isn't disturbed. Cancellation is rethrown so the coroutine still stops.
      try { val loadedMenu = fetchSyncPayload(diagnostics, syncType, base, token, menu, config, "Catalog", "/menu", preferences); connectivity.authenticated(); menuStatus = "OK \u00b7 ${loadedMenu.optJSONArray("categories")?.length() ?: 0} categories, ${loadedMenu.optJSONArray("items")?.length() ?: 0} products"; preferences.edit().putString("menu", loadedMenu.toString()).apply(); if (cart.isEmpty() && screen.value !in setOf("product", "payment")) menu.value = loadedMenu else pendingMenu.value = loadedMenu } catch (e: Exception) { if (e is CancellationException) throw e; observedAdmissionFailure(admissionGate, connectivity, credentialStore, token, customerSessionActive, screen, e); error.value = "Catalog sync failed: ${e.message}" }
      // If the config fetch fails, media sync uses the config currently in use.
      var mediaConfig = config.value
      // A font failure only sets a notice and does not fail the config step. The new config goes
      // live only outside a customer session on the listed screens.
      try { val loadedConfig = fetchSyncPayload(diagnostics, syncType, base, token, menu, config, "Config", "/config", preferences); val newConfig = KioskConfig(loadedConfig); try { newConfig.pageTitle().optJSONObject("font")?.let { CustomerFontCache.prepare(context, it); CustomerFontCache.rememberGood(context, it) } } catch (e: Exception) { appearanceStatus.value = "Selected font unavailable; using cached font or Dusha." }; mediaConfig = newConfig; preferences.edit().putString("config", newConfig.raw()).apply(); configStatus = "OK \u00b7 version ${loadedConfig.optInt("version")}"; if (!customerSessionActive.value && screen.value in setOf("welcome", "operator", "setup", "preflight")) { config.value = newConfig; pendingConfig.value = null } else pendingConfig.value = newConfig } catch (e: Exception) { if (e is CancellationException) throw e; observedAdmissionFailure(admissionGate, connectivity, credentialStore, token, customerSessionActive, screen, e); error.value = "Config sync failed: ${e.message}" }
      // lastSync and the last-known-good config and menu are written only when catalog, config and media all succeed with zero failed
      // assets.
      diagnostics.run { begin("Media", syncType, "customer UI/media manifest"); attempt("Media", 1); try { val result = if (PlatformRuntimeTransport.kioskId.isBlank()) KioskMediaCache.sync(context, mediaConfig, force, (customerAssets.value.values + media.value.map { it.file }).toSet()) else withContext(Dispatchers.IO) { prepareMedia(context, JSONObject(mediaConfig.raw()), PlatformRuntimeTransport.kioskId, base, token) }; if (!customerSessionActive.value && screen.value in setOf("welcome", "operator", "setup", "preflight")) { media.value = result.entries; customerAssets.value = result.assets; pendingUi.value = null } else pendingUi.value = result; attempt("Media", KioskMediaCache.lastAttemptCount); val failure: Exception? = if (result.failed > 0) IOException(KioskMediaCache.lastFailure.ifBlank { "${result.failed} assets unavailable" }) else null; finish("Media", failure, customerAssets.value.isNotEmpty() || media.value.isNotEmpty()); val cachedSummary = "Cached UI assets: ${result.assets.size + result.entries.size}\n${result.updated} updated, ${result.unchanged} unchanged, ${result.failed} failed"; if (result.failed == 0 && menuStatus.startsWith("OK") && configStatus.startsWith("OK")) preferences.edit().putLong("lastSync", System.currentTimeMillis()).putString("lastKnownGoodConfig", mediaConfig.raw()).putString("lastKnownGoodMenu", preferences.getString("menu", null)).apply() } catch (e: Exception) { if (e is CancellationException) throw e; finish("Media", e, customerAssets.value.isNotEmpty() || media.value.isNotEmpty()); error.value = "Media sync failed: ${e.message}" } }
      syncStatus.value = diagnostics.text()
      if (!menuStatus.startsWith("OK") || !configStatus.startsWith("OK") || diagnostics.read("Media").optBoolean("usingLastGood")) syncStatus.value = "Sync interrupted. Using last known configuration/menu. Retry with Sync Now.\n\n${syncStatus.value}"
      // Images are fetched for pendingMenu when one is waiting, so a catalog not yet shown already
      // has its images.
      if (!preflight) { diagnostics.run { begin("Product images", syncType, "product image prefetch (max 2)"); attempt("Product images", 1); try { val result = syncProductImages(context, pendingMenu.value ?: menu.value, force); attempt("Product images", result.attempts); finish("Product images", if (result.failed > 0) IOException("${result.failed} images unavailable; cached images retained") else null, true) } catch (e: Exception) { if (e is CancellationException) throw e; finish("Product images", e, true) } }
      // The finally block clears syncBusy even on error or cancellation, so later syncs are not
      // blocked.
      syncStatus.value = diagnostics.text()
      // Media no longer referenced by the live or held-back config and menu is removed in the background.
      scope.launch(Dispatchers.IO) { runKioskMediaCollection(context, config, menu, pendingConfig, pendingMenu) } } } finally { syncBusy.value = false } }

// Fetches and validates one sync payload with bounded retries, recording each attempt.
// On failure the diagnostics note whether the cached data is still usable before rethrowing.
internal suspend fun fetchSyncPayload(
    diagnostics: SyncDiagnostics,
    syncType: String,
    baseState: MutableState<String>,
    tokenState: MutableState<String>,
    menuState: MutableState<JSONObject?>,
    configState: MutableState<KioskConfig>,
    category: String,
    path: String,
    preferences: SharedPreferences,
): JSONObject {
    diagnostics.begin(category, syncType, path)
    try {
        val payload = boundedSyncRetry({ attempt: Int -> diagnostics.attempt(category, attempt) }) {
            // On the platform runtime both come from the kiosk's config (the catalog is its browse),
            // after the enrollment binding has dropped another identity's caches.
            val kioskId = PlatformRuntimeTransport.kioskId
            if (kioskId.isBlank()) validateSyncJson(path, request(baseState.value, tokenState.value, path))
            else PlatformPresentationTransport.config(baseState.value, tokenState.value, kioskId).also { validatePlatformConfig(it); PlatformEnrollmentState.accept(preferences, it) }.let { if (path == "/menu") platformBrowse(it) else it }
        }
        diagnostics.finish(category)
        return payload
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
    val assetsReady = startupAssetsReady(customerAssetsState.value, mediaState.value, pendingConfig ?: configState.value)
    return JSONObject()
        .put("menuReady", menuReady)
        .put("configReady", configReady)
        .put("assetsReady", assetsReady)
        .put("printerEnabled", printer.enabled)
        .put("printerConnected", printer.connectionState == PrinterConnectionState.READY)
}

/**
 * A failed backend call seen by sync or an operator action: anything but a request-specific
 * rejection ends the admitted state and records the failure; a refused credential (401) is dropped
 * and, outside a customer session, the kiosk returns to setup.
 */
internal fun observedAdmissionFailure(admissionGate: CustomerAdmissionGate, connectivity: ConnectivityController, credentialStore: DeviceCredentialStore, token: MutableState<String>, customerSessionActive: MutableState<Boolean>, screen: MutableState<String>, error: Exception) {
    val failure = backendFailure(error)
    if (error is KioskApiException && failure == BackendConnection.FAILED) return
    admissionGate.invalidate()
    connectivity.failed(error)
    if (error is KioskApiException && error.statusCode == 401) {
        credentialStore.clear()
        token.value = ""
        if (!customerSessionActive.value) screen.value = "setup"
    }
}
