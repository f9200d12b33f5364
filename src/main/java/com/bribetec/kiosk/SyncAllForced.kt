package com.bribetec.kiosk

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Runs [syncAll] with its second optional flag set; see also [syncAllNow].
 */
internal suspend fun syncAllForced(
    context: Context,
    cart: SnapshotStateList<CartLine>,
    prefs: SharedPreferences,
    admissionGate: CustomerAdmissionGate,
    syncDiagnostics: SyncDiagnostics,
    scope: CoroutineScope,
    syncBusyState: MutableState<Boolean>,
    startupLoadingState: MutableState<Boolean>,
    configState: MutableState<KioskConfig>,
    baseState: MutableState<String>,
    tokenState: MutableState<String>,
    menuState: MutableState<JSONObject?>,
    customerSessionActiveState: MutableState<Boolean>,
    screenState: MutableState<String>,
    pendingMenuState: MutableState<JSONObject?>,
    connectivity: ConnectivityController,
    credentialStore: DeviceCredentialStore,
    errorState: MutableState<String>,
    mediaState: MutableState<List<MediaEntry>>,
    customerAssetsState: MutableState<Map<String, File>>,
    pendingUiState: MutableState<MediaSyncResult?>,
    pendingConfigState: MutableState<KioskConfig?>,
    appearanceStatusState: MutableState<String>,
    syncStatusState: MutableState<String>
) {
    // Identical to syncAllNow except for force = true. The flag is passed by name, so
    // it binds correctly regardless of its position. Every other argument is positional and must
    // keep syncAll's order, because swapped states of the same type would still compile.
    syncAll(
        context,
        cart,
        prefs,
        admissionGate,
        syncDiagnostics,
        scope,
        syncBusyState,
        startupLoadingState,
        configState,
        baseState,
        tokenState,
        menuState,
        customerSessionActiveState,
        screenState,
        pendingMenuState,
        connectivity,
        credentialStore,
        errorState,
        mediaState,
        customerAssetsState,
        pendingUiState,
        pendingConfigState,
        appearanceStatusState,
        syncStatusState,
        force = true,
    )
}
