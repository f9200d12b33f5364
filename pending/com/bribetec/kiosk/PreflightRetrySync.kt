package com.bribetec.kiosk

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Runs a full sync in preflight mode, then bumps the preflightRetry counter so anything observing
 * it can react to the finished attempt.
 */
private suspend fun preflightRetrySync(context: Context, cart: SnapshotStateList<CartLine>, prefs: SharedPreferences, admissionGate: CustomerAdmissionGate, syncDiagnostics: SyncDiagnostics, scope: CoroutineScope, syncBusy: MutableState<Boolean>, startupLoading: MutableState<Boolean>, config: MutableState<KioskConfig>, base: MutableState<String>, token: MutableState<String>, menu: MutableState<JSONObject>, customerSessionActive: MutableState<Boolean>, screen: MutableState<String>, pendingMenu: MutableState<JSONObject>, connectivity: ConnectivityController, credentialStore: DeviceCredentialStore, error: MutableState<String>, media: MutableState<List<MediaEntry>>, customerAssets: MutableState<Map<String, File>>, pendingUi: MutableState<MediaSyncResult?>, pendingConfig: MutableState<KioskConfig?>, appearanceStatus: MutableState<String>, syncStatus: MutableState<String>, preflightRetry: MutableIntState) {
    syncAll(context, cart, prefs, admissionGate, syncDiagnostics, scope, syncBusy, startupLoading, config, base, token, menu, customerSessionActive, screen, pendingMenu, connectivity, credentialStore, error, media, customerAssets, pendingUi, pendingConfig, appearanceStatus, syncStatus, preflight = true)
    // This runs only after syncAll returns; if syncAll throws, the counter keeps its old value.
    preflightRetry.intValue = preflightRetry.intValue + 1
}
