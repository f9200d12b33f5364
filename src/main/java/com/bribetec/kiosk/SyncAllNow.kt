package com.bribetec.kiosk

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Runs [syncAll] with both optional flags left at their defaults.
 */
internal suspend fun syncAllNow(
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
    // Arguments are positional, so they must stay in syncAll's parameter order. Several neighbours
    // share a type (baseState, tokenState and screenState are all MutableState<String>;
    // errorState, appearanceStatusState and syncStatusState are all MutableState<String>). A swap
    // between same-typed states would still compile but would write to the wrong state.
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
    )
}
