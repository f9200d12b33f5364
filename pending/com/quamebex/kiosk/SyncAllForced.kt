/*
 * Wraps kioskSyncAll as a suspend call that forwards every argument unchanged and adds true as its
 * final argument. Because the MutableState holders themselves are passed, whatever kioskSyncAll
 * writes to them lands in the caller's Compose state.
 */
package com.quamebex.kiosk

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import org.json.JSONObject

/**
 * Must be called from a coroutine, and the result is kioskSyncAll's own. All arguments are
 * positional, so their order must keep matching kioskSyncAll's parameter list. syncAllQuiet is the
 * same except that it passes false.
 */
suspend fun syncAllForced(
    preferences: SharedPreferences,
    cart: SnapshotStateList<CartLine>,
    diagnostics: SyncDiagnostics,
    context: Context,
    syncBusy: MutableState<Boolean>,
    startupLoading: MutableState<Boolean>,
    base: MutableState<String>,
    token: MutableState<String>,
    menu: MutableState<JSONObject>,
    config: MutableState<KioskConfig>,
    screen: MutableState<String>,
    pendingMenu: MutableState<JSONObject>,
    error: MutableState<String>,
    appearanceStatus: MutableState<String>,
    customerSessionActive: MutableState<Boolean>,
    pendingConfig: MutableState<KioskConfig>,
    customerAssets: MutableState<Map<String, File>>,
    media: MutableState<List<MediaEntry>>,
    pendingUi: MutableState<MediaSyncResult>,
    syncStatus: MutableState<String>,
) =
    kioskSyncAll(
        preferences, cart, diagnostics, context, syncBusy, startupLoading,
        base, token, menu, config, screen, pendingMenu, error, appearanceStatus,
        customerSessionActive, pendingConfig, customerAssets, media, pendingUi, syncStatus,
        true,
    )
