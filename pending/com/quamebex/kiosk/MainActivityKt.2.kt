package com.quamebex.kiosk

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import org.json.JSONObject

// Runs a full kiosk sync (catalog, config, media and product images) and updates the UI state.
private suspend fun kioskSync(preferences: SharedPreferences, cart: SnapshotStateList<CartLine>, diagnostics: SyncDiagnostics, context: Context, syncBusy: MutableState<Boolean>, startupLoading: MutableState<Boolean>, base: MutableState<String>, token: MutableState<String>, menu: MutableState<JSONObject>, config: MutableState<KioskConfig>, screen: MutableState<String>, pendingMenu: MutableState<JSONObject?>, error: MutableState<String>, appearanceStatus: MutableState<String>, customerSessionActive: MutableState<Boolean>, pendingConfig: MutableState<KioskConfig?>, customerAssets: MutableState<Map<String, File>>, media: MutableState<List<MediaEntry>>, pendingUi: MutableState<MediaSyncResult?>, syncStatus: MutableState<String>, force: Boolean, skipImages: Boolean) { if (syncBusy.value) return; syncBusy.value = true; try { val syncType = if (force) "Force Full Sync" else if (startupLoading.value) "Normal startup" else "Sync Now"
      // These stay "Failed" unless their step succeeds, and later checks test for the "OK" prefix.
      var menuStatus = "Failed"
      var configStatus = "Failed"
      // A fresh catalog is always saved, but it only replaces the live menu when the cart is empty
      // and no product or payment screen is open. Otherwise it waits in pendingMenu so an order in
      // progress isn't disturbed. Cancellation is rethrown so the coroutine still stops.
      try { val loadedMenu = kioskSyncRefresh(diagnostics, syncType, base, token, menu, config, "Catalog", "/menu"); menuStatus = "OK \u00b7 ${loadedMenu.optJSONArray("categories")?.length() ?: 0} categories, ${loadedMenu.optJSONArray("items")?.length() ?: 0} products"; preferences.edit().putString("menu", loadedMenu.toString()).apply(); if (cart.isEmpty() && screen.value !in setOf("product", "payment")) menu.value = loadedMenu else pendingMenu.value = loadedMenu } catch (e: Exception) { if (e is CancellationException) throw e; error.value = "Catalog sync failed: ${e.message}" }
      // If the config fetch fails, media sync uses the config currently in use.
      var mediaConfig = config.value
      // A font failure only sets a notice and does not fail the config step. The new config goes
      // live only outside a customer session on the listed screens.
      try { val loadedConfig = kioskSyncRefresh(diagnostics, syncType, base, token, menu, config, "Config", "/config"); val app = KioskConfig(loadedConfig); try { pageTitle(app).optJSONObject("font")?.let { CustomerFontCache.prepare(context, it); CustomerFontCache.rememberGood(context, it) } } catch (e: Exception) { appearanceStatus.value = "Selected font unavailable; using cached font or Dusha." }; mediaConfig = app; preferences.edit().putString("config", app.raw()).apply(); configStatus = "OK \u00b7 version ${loadedConfig.optInt("version")}"; if (!customerSessionActive.value && screen.value in setOf("welcome", "operator", "setup", "preflight")) { config.value = app; pendingConfig.value = null } else pendingConfig.value = app } catch (e: Exception) { if (e is CancellationException) throw e; error.value = "Config sync failed: ${e.message}" }
      // lastSync is written only when catalog, config and media all succeed with zero failed
      // assets.
      diagnostics.run { begin("Media", syncType, "customer UI/media manifest"); attempt("Media", 1); try { val result = KioskMediaCache.sync(context, mediaConfig, force, (customerAssets.value.values + media.value.map { it.file }).toSet()); if (!customerSessionActive.value && screen.value in setOf("welcome", "operator", "setup", "preflight")) { media.value = result.entries; customerAssets.value = result.assets; pendingUi.value = null } else pendingUi.value = result; attempt("Media", KioskMediaCache.lastAttemptCount); val failure: Exception? = if (result.failed > 0) IOException(KioskMediaCache.lastFailure.ifBlank { "${result.failed} assets unavailable" }) else null; finish("Media", failure, customerAssets.value.isNotEmpty() || media.value.isNotEmpty()); val cachedSummary = "Cached UI assets: ${result.assets.size + result.entries.size}\n${result.updated} updated, ${result.unchanged} unchanged, ${result.failed} failed"; if (result.failed == 0 && menuStatus.startsWith("OK") && configStatus.startsWith("OK")) preferences.edit().putLong("lastSync", System.currentTimeMillis()).apply() } catch (e: Exception) { if (e is CancellationException) throw e; finish("Media", e, customerAssets.value.isNotEmpty() || media.value.isNotEmpty()); error.value = "Media sync failed: ${e.message}" } }
      syncStatus.value = diagnostics.text()
      if (!menuStatus.startsWith("OK") || !configStatus.startsWith("OK") || diagnostics.read("Media").optBoolean("usingLastGood")) syncStatus.value = "Sync interrupted. Using last known configuration/menu. Retry with Sync Now.\n\n${syncStatus.value}"
      // Images are fetched for pendingMenu when one is waiting, so a catalog not yet shown already
      // has its images.
      if (!skipImages) { diagnostics.run { begin("Product images", syncType, "product image prefetch (max 2)"); attempt("Product images", 1); try { val result = syncProductImages(context, pendingMenu.value ?: menu.value, force); attempt("Product images", result.attempts); finish("Product images", if (result.failed > 0) IOException("${result.failed} images unavailable; cached images retained") else null, true) } catch (e: Exception) { if (e is CancellationException) throw e; finish("Product images", e, true) } }
      // The finally block clears syncBusy even on error or cancellation, so later syncs are not
      // blocked.
      syncStatus.value = diagnostics.text() } } finally { syncBusy.value = false } }
