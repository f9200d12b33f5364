package com.bribetec.kiosk

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Same forwarding as syncAllPlain, but the first optional flag is fixed to true. The return type
 * is inferred from syncAll, so it follows any change there. Keep the argument order in step with
 * syncAllPlain and syncAllWithoutPreflight, since only the trailing literal differs.
 */
internal suspend fun syncAllPreflight(
		context: Context, cart: SnapshotStateList<CartLine>, prefs: SharedPreferences, admissionGate: CustomerAdmissionGate, syncDiagnostics: SyncDiagnostics,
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
	) = syncAll(
	context, cart, prefs, admissionGate, syncDiagnostics, scope, syncBusy, startupLoading, config, base, token,
	menu, customerSessionActive, screen, pendingMenu, connectivity, credentialStore,
	error, media, customerAssets, pendingUi, pendingConfig, appearanceStatus, syncStatus,
	// first optional flag set explicitly, the last one left at its default
	true
)
