/*
 * Draws the operator panel inside a column. It shows diagnostic text for the backend, app, device,
 * media and menu visibility, with buttons to change the PIN, sync, retry a sync and go back to
 * setup. Most state arrives as MutableState holders shared with the caller. Reading their values
 * here ties recomposition to them, and the button handlers write back into them. Both sync buttons
 * launch work on the supplied scope, passing the same holders on.
 */
package com.bribetec.kiosk

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Keeps no state of its own. Each field is a reference from the caller that is read or forwarded
 * on every composition.
 */
internal class KioskOperatorSection(private val deployment: JSONObject, private val context: Context, private val prefs: SharedPreferences, private val scope: CoroutineScope, private val syncDiagnostics: SyncDiagnostics, private val admissionGate: CustomerAdmissionGate, private val connectivity: ConnectivityController, private val credentialStore: DeviceCredentialStore, private val runtimeStatus: MutableState<String>, private val deviceName: MutableState<String>, private val base: MutableState<String>, private val checkoutId: MutableState<String>, private val status: MutableState<String>, private val pinStatus: MutableState<String>, private val changePin: MutableState<Boolean>, private val syncStatus: MutableState<String>, private val config: MutableState<KioskConfig>, private val pendingConfig: MutableState<KioskConfig?>, private val menu: MutableState<JSONObject?>, private val syncBusy: MutableState<Boolean>, private val cart: SnapshotStateList<CartLine>, private val startupLoading: MutableState<Boolean>, private val token: MutableState<String>, private val customerSessionActive: MutableState<Boolean>, private val screen: MutableState<String>, private val pendingMenu: MutableState<JSONObject?>, private val error: MutableState<String>, private val media: MutableState<List<MediaEntry>>, private val customerAssets: MutableState<Map<String, File>>, private val pendingUi: MutableState<MediaSyncResult?>, private val appearanceStatus: MutableState<String>) : @Composable (ColumnScope) -> Unit {
    @kotlin.Suppress("COMPOSE_APPLIER_CALL_MISMATCH")
    @Composable
    override fun invoke(column: ColumnScope) {
        // If runtimeEnvironment or channel is missing from the deployment object, it shows as
        // Unknown.
        Text("Runtime backend: " + deployment.optString("runtimeEnvironment", "Unknown") + "\nRelease channel: " + deployment.optString("channel", "Unknown") + "\n" + runtimeStatus.value)
        // versionName is read from the package manager on each composition. If it is null,
        // concatenation prints the word null.
        run { val rawVersionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        // A blank checkout id or payment status shows as None rather than an empty value.
        Text(("App "+rawVersionName+" TEST\nDevice: "+deviceName.value+"\nAPI: "+base.value+"\nCheckout: "+(if (checkoutId.value.isBlank()) "None" else checkoutId.value)+"\nPayment state: "+(if (status.value.isNotBlank()) status.value else "None"))) }
        // Clears any earlier PIN message before setting changePin to true.
        OutlinedButton(onClick = { pinStatus.value = ""
        changePin.value = true }, modifier = Modifier.fillMaxWidth().height(56.dp)) { Text("Change kiosk PIN") }
        if (pinStatus.value.isNotBlank()) Text(pinStatus.value)
        HorizontalDivider()
        Text(syncStatus.value)
        Text(mediaDiagnosticsSummary(prefs, config.value, pendingConfig.value))
        // Safe calls turn a missing menu, presentation or visibility object into null, so the
        // status falls back to Not synchronized with an empty reason. If visibility exists but has
        // no status key, optString gives an empty status instead.
        val visibility = menu.value?.optJSONObject("presentation")?.optJSONObject("visibility")
        val visibilityStatus = visibility?.optString("status") ?: "Not synchronized"
        val visibilityReason = visibility?.optString("reason") ?: ""
        Text("Kiosk visibility: " + visibilityStatus + "\n" + visibilityReason)
        val syncEnabled = !syncBusy.value
        // Remembered against scope and the service objects, so the same click handler is reused
        // across recompositions until one of those changes.
        val onSync: () -> Unit = remember(scope, syncDiagnostics, context, prefs, admissionGate, connectivity, credentialStore) {
            {
                // The sync runs as a coroutine on the supplied scope, so the click returns at
                // once. Both sync buttons are enabled only while syncBusy is false.
                scope.launch {
                    syncAllPlain(context, cart, prefs, admissionGate, syncDiagnostics, scope, syncBusy, startupLoading, config, base, token, menu, customerSessionActive, screen, pendingMenu, connectivity, credentialStore, error, media, customerAssets, pendingUi, pendingConfig, appearanceStatus, syncStatus)
                }
            }
        }
        Button(onClick = onSync, enabled = syncEnabled, modifier = Modifier.fillMaxWidth().height(64.dp)) { Text("Sync") }
        // Retry needs an idle sync and a blank checkout id. With a checkout id such as abc set, it
        // stays disabled even when no sync is running.
        val retryEnabled = !syncBusy.value && checkoutId.value.isBlank()
        val retryAction: () -> Unit = remember(scope, syncDiagnostics, context, prefs, admissionGate, connectivity, credentialStore) {
            {
                scope.launch {
                    // Same arguments as the plain sync, but it calls syncAllForced.
                    syncAllForced(context, cart, prefs, admissionGate, syncDiagnostics, scope, syncBusy, startupLoading, config, base, token, menu, customerSessionActive, screen, pendingMenu, connectivity, credentialStore, error, media, customerAssets, pendingUi, pendingConfig, appearanceStatus, syncStatus)
                }
            }
        }
        OutlinedButton(onClick = retryAction, enabled = retryEnabled, modifier = Modifier.fillMaxWidth().height(64.dp)) { Text("Retry sync") }
        // Only switches screen to setup. No sync or cart state is reset here.
        OutlinedButton(onClick = { screen.value = "setup" }, modifier = Modifier.fillMaxWidth().height(56.dp)) { Text("Back to setup") }
    }
}
