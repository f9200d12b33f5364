/*
 * Hands the kiosk's sync state straight to syncAll with no trailing flag, unlike syncAllPreflight
 * (true) and syncAllWithoutPreflight (false).
 */
package com.bribetec.kiosk

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * The block body and missing return type make this return Unit, so any result of syncAll is
 * dropped here, while both sibling wrappers pass it on.
 */
internal suspend fun syncAllPlain(
		context: Context,
		cart: SnapshotStateList<CartLine>,
		prefs: SharedPreferences,
		admissionGate: CustomerAdmissionGate,
		syncDiagnostics: SyncDiagnostics,
		scope: CoroutineScope,
		syncBusy: MutableState<Boolean>,
		startupLoading: MutableState<Boolean>,
		config: MutableState<KioskConfig>,
		base: MutableState<String>,
		token: MutableState<String>,
		menu: MutableState<JSONObject?>,
		customerSessionActive: MutableState<Boolean>,
		screen: MutableState<String>,
		pendingMenu: MutableState<JSONObject?>,
		connectivity: ConnectivityController,
		credentialStore: DeviceCredentialStore,
		error: MutableState<String>,
		media: MutableState<List<MediaEntry>>,
		customerAssets: MutableState<Map<String, File>>,
		pendingUi: MutableState<MediaSyncResult?>,
		pendingConfig: MutableState<KioskConfig?>,
		appearanceStatus: MutableState<String>,
		syncStatus: MutableState<String>
	) {
	// Arguments are positional, and several share the type MutableState<String> (base, token,
	// screen, error, appearanceStatus, syncStatus), so swapping two of them would still compile.
	syncAll(
		context, cart, prefs, admissionGate, syncDiagnostics, scope, syncBusy, startupLoading, config, base, token,
		menu, customerSessionActive, screen, pendingMenu, connectivity, credentialStore,
		error, media, customerAssets, pendingUi, pendingConfig, appearanceStatus, syncStatus
	)
}
