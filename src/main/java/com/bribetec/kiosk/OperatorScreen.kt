/*
 * Builds the operator screen. The caller supplies every session, sync and device state holder, and
 * this function routes them to the sections of the selected page; the selected page is the only
 * state it owns. Whether the runtime is the platform kind is decided on each composition and
 * changes the Overview content and the Devices provisioning section. Three shared helpers are
 * built here and handed to several sections: a sync launcher, an idle test and an appearance
 * patcher. Leaving operator mode sets screen to "preflight" and increments preflightRetry, so the
 * startup checks run again.
 */
package com.bribetec.kiosk

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The "operator" screen: OperatorMode with each page's sections, placed by their titles (device
 * settings, printer, fee and provisioning on Devices; sync and appearance on Sync & Content;
 * migration diagnostics on Diagnostics; restart/exit/checkout and the platform move on
 * Maintenance).
 */
@Composable
internal fun ColumnScope.OperatorScreen(
    context: Context, prefs: SharedPreferences, scope: CoroutineScope, admissionGate: CustomerAdmissionGate, connectivity: ConnectivityController,
    syncDiagnostics: SyncDiagnostics, credentialStore: DeviceCredentialStore, operatorPinStore: OperatorPinStore, runtimeProfiles: RuntimeProfiles,
    localPrinter: LocalPrinterController, deviceState: DeviceConfigurationState, cart: SnapshotStateList<CartLine>, config: MutableState<KioskConfig>,
    screen: MutableState<String>, dining: MutableState<String>, checkoutId: MutableState<String>, requestKey: MutableState<String>,
    admissionRequested: MutableState<Boolean>, admissionStatus: MutableState<String>, customerEpoch: MutableIntState, phone: MutableState<String>,
    loyaltyProgram: MutableState<JSONObject?>, loyaltyContext: MutableState<String>, rewards: MutableState<JSONObject?>, rewardTier: MutableState<String>,
    tipChoice: MutableState<JSONObject?>, finalQuote: MutableState<JSONObject?>, loyaltyOutcome: MutableState<JSONObject?>, checkoutMessage: MutableState<String>,
    loyaltyBusy: MutableState<Boolean>, enrollmentKey: MutableState<String>, selected: MutableState<JSONObject?>, category: MutableState<String>,
    quote: MutableState<JSONObject?>, orderNumber: MutableState<String>, status: MutableState<String>, error: MutableState<String>,
    customerSessionActive: MutableState<Boolean>, pendingConfig: MutableState<KioskConfig?>, pendingMenu: MutableState<JSONObject?>, menu: MutableState<JSONObject?>,
    pendingUi: MutableState<MediaSyncResult?>, media: MutableState<List<MediaEntry>>, customerAssets: MutableState<Map<String, File>>,
    idleHealthRetry: MutableIntState, preflightRetry: MutableIntState, startup: MutableState<StartupReadiness>, syncBusy: MutableState<Boolean>,
    startupLoading: MutableState<Boolean>, base: MutableState<String>, token: MutableState<String>, appearanceStatus: MutableState<String>,
    syncStatus: MutableState<String>, changePin: MutableState<Boolean>, deviceId: MutableState<String>, deviceName: MutableState<String>,
    orderPrefix: MutableState<String>, deviceSettingsBusy: MutableState<Boolean>, deviceSettingsStatus: MutableState<String>, deployment: JSONObject?,
    runtimeStatus: MutableState<String>, pinStatus: MutableState<String>, maintenanceAction: MutableState<String>,
) {
    // remember keeps the page across recompositions only while OperatorScreen stays composed; each
    // fresh entry starts on OVERVIEW.
    val page = remember { mutableStateOf(OperatorPage.OVERVIEW) }
    // Recomputed on every composition; only the exact string "PLATFORM" counts as the platform
    // runtime.
    val platform = RuntimeProfiles.kind(context) == "PLATFORM"
    // The launched Job is discarded so the lambda returns Unit and fits the () -> Unit slots of
    // the sections. It is not remembered, so each composition makes a new instance.
    val sync = { scope.launch { syncAllNow(context, cart, prefs, admissionGate, syncDiagnostics, scope, syncBusy, startupLoading, config, base, token, menu, customerSessionActive, screen, pendingMenu, connectivity, credentialStore, error, media, customerAssets, pendingUi, pendingConfig, appearanceStatus, syncStatus) }; Unit }
    // Idle means no active customer session and no open checkout. Either identifier counts as
    // open, so a request key with no session still reads as busy. The values are read at call
    // time, not when the lambda is built.
    val idle = { !customerSessionActive.value && checkoutId.value.isBlank() && requestKey.value.isBlank() }
    // Keyed only on prefs. The base, token and pendingConfig holders are captured at first
    // composition, so holder objects passed in later would not reach this patcher.
    val save = remember(prefs) { CustomerAppearancePatch(prefs, base, token, pendingConfig) }
    // Leaving goes through the startup checks again, which show the attract screen once ready.
    OperatorMode(page.value, { page.value = it }, { screen.value = "preflight"; preflightRetry.intValue += 1 }) {
        when (page.value) {
            OperatorPage.OVERVIEW -> if (platform) {
                // config.value.raw() is turned into a new JSONObject each time this page composes,
                // so the summaries always read the current config.
                val raw = JSONObject(config.value.raw())
                Text(platformRuntimeSummary(raw, raw.optJSONObject("recommendedRelease")))
                Text(platformVisibilitySummary(raw, menu.value))
                // optString returns "" for an absent kioskId, so the lookup then uses the key "".
                // A revision with no entry in offeredRevisions is passed as null.
                Text("Presentation: " + operatorRevisionState(raw.optString("configRevision"), PlatformRuntimeTransport.offeredRevisions[raw.optString("kioskId")]))
            }
            OperatorPage.DEVICES -> {
                DeviceSettingsControls(scope, deviceState, admissionGate, connectivity, credentialStore, deviceId, deviceName, orderPrefix, deviceSettingsBusy, deviceSettingsStatus, base, token, customerSessionActive, screen)
                // The platform branch reads its credential from a DeviceCredentialStore built with
                // true on each composition. Its busy test is the negation of idle.
                if (platform) PlatformDevicesSection(JSONObject(config.value.raw()), DeviceCredentialStore(context, true).read(), { !idle() }, sync)
                else ProvisioningSection(deviceName.value, operatorPinStore, deviceState, connectivity, { startup.value.local() }, { path, method, body -> requestDispatch(base, token, path, method, body) }, { scope.launch { connectivity.check(true) } }, sync)
                LocalPrinterSection(localPrinter, deviceName.value)
                KioskFeeSection({ fetchDeviceFee(base, token) }, { feeRequest(base, token, it) })
            }
            OperatorPage.CONTENT -> {
                // KioskOperatorSection(...) returns a value that is invoked with this ColumnScope,
                // so its content lands in the same column as the sections below.
                KioskOperatorSection(deployment ?: JSONObject(), context, prefs, scope, syncDiagnostics, admissionGate, connectivity, credentialStore, runtimeStatus, deviceName, base, checkoutId, status, pinStatus, changePin, syncStatus, config, pendingConfig, menu, syncBusy, cart, startupLoading, token, customerSessionActive, screen, pendingMenu, error, media, customerAssets, pendingUi, appearanceStatus)(this)
                // The appearance settings edit pendingConfig when one exists and the live config
                // otherwise, so unsaved edits build on earlier unsaved ones.
                KioskTypographySettings(pendingConfig.value ?: config.value, save::invoke)
                CustomerControlSettings(pendingConfig.value ?: config.value, save::invoke)
                OperatorSection("Customer Page Titles / Attract") {
                    // FontCatalogFetch is remembered per prefs, and FontResolve with no key, so
                    // the same instance is kept while this page stays composed.
                    CustomerTitleSettings(pendingConfig.value ?: config.value, remember(prefs) { FontCatalogFetch(prefs, base, token) }::invoke, remember { FontResolve(base, token) }::invoke, save::invoke)
                }
            }
            OperatorPage.DIAGNOSTICS -> {
                ConnectivityDetails(connectivity)
                MigrationDiagnosticsSection(runtimeProfiles)
            }
            OperatorPage.MAINTENANCE -> {
                // The arguments are positional and must follow MaintenanceControls' parameter
                // order, which in turn feeds clearCustomerSession.
                MaintenanceControls(prefs, admissionGate, maintenanceAction, checkoutId, screen, requestKey, cart, admissionRequested, admissionStatus, customerEpoch, phone, loyaltyProgram, loyaltyContext, rewards, rewardTier, tipChoice, finalQuote, loyaltyOutcome, checkoutMessage, loyaltyBusy, enrollmentKey, selected, category, quote, dining, orderNumber, status, error, customerSessionActive, pendingConfig, pendingMenu, menu, config, pendingUi, media, customerAssets, idleHealthRetry, preflightRetry)
                // After a migration the callback reloads live state in three steps. It takes base
                // from runtimeProfiles.origin() and the token from a store chosen by the current
                // runtime kind. It rebuilds config from the prefs "config" entry, falling back to
                // "{}" when that entry is absent.
                PlatformMigrationSection(runtimeProfiles, idle) { base.value = runtimeProfiles.origin(); token.value = DeviceCredentialStore(context, RuntimeProfiles.kind(context) == "PLATFORM").read(); config.value = KioskConfig(JSONObject(prefs.getString("config", "{}") ?: "{}")) }
            }
        }
    }
}
