/*
 * Renders two parts of the kiosk operator panel from state holders that callers own and pass in.
 * The class shows deployment and device details, a PIN-change trigger and two sync buttons; each
 * sync button launches a job on the given coroutine scope, and both are disabled while syncBusy is
 * true. The top-level composable edits the accent color, checks it against a #RRGGBB pattern
 * before previewing or saving it, and hands typography, customer control and attract settings to
 * their own editors. Both parts read .value on the holders while composing, so Compose redraws
 * them when those values change.
 */
package com.quamebex.kiosk

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Operator section content: deployment info, PIN change and sync controls.
internal class OperatorSectionContent(
    private val deployment: JSONObject,
    private val context: Context,
    private val scope: CoroutineScope,
    private val syncDiagnostics: SyncDiagnostics,
    private val prefs: SharedPreferences,
    private val runtimeStatus: MutableState<String>,
    private val deviceName: MutableState<String>,
    private val base: MutableState<String>,
    private val checkoutId: MutableState<String>,
    private val status: MutableState<String>,
    private val pinStatus: MutableState<String>,
    private val changePin: MutableState<Boolean>,
    private val syncStatus: MutableState<String>,
    private val menu: MutableState<JSONObject?>,
    private val syncBusy: MutableState<Boolean>,
    private val cart: SnapshotStateList<CartLine>,
    private val startupLoading: MutableState<Boolean>,
    private val token: MutableState<String>,
    private val config: MutableState<KioskConfig>,
    private val screen: MutableState<String>,
    private val pendingMenu: MutableState<JSONObject?>,
    private val error: MutableState<String>,
    private val appearanceStatus: MutableState<String>,
    private val customerSessionActive: MutableState<Boolean>,
    private val pendingConfig: MutableState<KioskConfig?>,
    private val customerAssets: MutableState<Map<String, File>>,
    private val media: MutableState<List<MediaEntry>>,
    private val pendingUi: MutableState<MediaSyncResult?>
) {
    /**
     * As an operator extension on ColumnScope, an instance can be called like a function from
     * inside a Column's content.
     */
    @Composable
    operator fun ColumnScope.invoke() {
                // optString falls back to "Unknown" when a key is absent, and runtimeStatus goes
                // on its own third line.
                Text("Runtime backend: ${deployment.optString("runtimeEnvironment", "Unknown")}\nRelease channel: ${deployment.optString("channel", "Unknown")}\n${runtimeStatus.value}")
                // Flags of 0 ask only for basic package data; this lookup runs again on every
                // recomposition.
                val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
                // ifBlank shows "None" for empty or whitespace-only values, so a checkoutId of ""
                // prints "Checkout: None".
                Text("App $version TEST\nDevice: ${deviceName.value}\nAPI: ${base.value}\nCheckout: ${checkoutId.value.ifBlank { "None" }}\nPayment state: ${status.value.ifBlank { "None" }}")
                // Clears any earlier PIN message before raising changePin, so an old result is not
                // left on screen.
                OutlinedButton(
                    onClick = {
                        pinStatus.value = ""
                        changePin.value = true
                    },
                    modifier = Modifier.fillMaxWidth().height(56.dp)
                ) { Text("Change Operator PIN") }
                // Hidden while blank, which is what the clear in the button above relies on.
                if (pinStatus.value.isNotBlank()) Text(pinStatus.value)
                HorizontalDivider()
                Text(syncStatus.value)
                // Each safe call yields null when menu is null or lacks "presentation" or
                // "visibility".
                val visibility = menu.value?.optJSONObject("presentation")?.optJSONObject("visibility")
                // With no visibility object this shows "Not synchronized" and an empty second
                // line; if the object exists but has no "status", optString gives "".
                Text("Kiosk visibility: ${visibility?.optString("status") ?: "Not synchronized"}\n${visibility?.optString("reason") ?: ""}")
                // syncMenuJob builds the suspend block that launch runs, using the holders as they
                // are at click time.
                Button(
                    onClick = { scope.launch(block = syncMenuJob(prefs, cart, syncDiagnostics, context, syncBusy, startupLoading, base, token, menu, config, screen, pendingMenu, error, appearanceStatus, customerSessionActive, pendingConfig, customerAssets, media, pendingUi, syncStatus)) },
                    modifier = Modifier.fillMaxWidth().height(64.dp),
                    enabled = !syncBusy.value
                ) { Text("Sync Menu/Config/Media") }
                // Disabled during a sync and also whenever checkoutId is non-blank.
                OutlinedButton(
                    onClick = { scope.launch(block = checkoutSyncJob(prefs, cart, syncDiagnostics, context, syncBusy, startupLoading, base, token, menu, config, screen, pendingMenu, error, appearanceStatus, customerSessionActive, pendingConfig, customerAssets, media, pendingUi, syncStatus)) },
                    modifier = Modifier.fillMaxWidth().height(64.dp),
                    enabled = !syncBusy.value && checkoutId.value.isBlank()
                ) { Text("Sync Checkout Sales") }
                // Only switches the screen state to "setup"; no job is launched.
                OutlinedButton(
                    onClick = { screen.value = "setup" },
                    modifier = Modifier.fillMaxWidth().height(56.dp)
                ) { Text("Provision / Scan QR") }
    }
}

// Appearance color, typography, customer controls and attract settings of the operator panel.
@Composable
internal fun ColumnScope.OperatorSectionContent(scope: CoroutineScope, prefs: SharedPreferences, pendingConfig: MutableState<KioskConfig?>, config: MutableState<KioskConfig>, appearanceHex: MutableState<String>, appearanceBusy: MutableState<Boolean>, base: MutableState<String>, token: MutableState<String>, appearanceStatus: MutableState<String>, error: MutableState<String>) {
    // Keyed on Unit, so it runs once on entering composition, not on each recomposition.
    LaunchedEffect(Unit) {
        loadAppearanceEffect(pendingConfig, config, appearanceHex)
    }
    // Input is uppercased with Locale.ROOT, and isError needs the whole string to match, so
    // "#FF00" or "FF0000" are both flagged.
    OutlinedTextField(
        value = appearanceHex.value,
        onValueChange = { appearanceHex.value = it.uppercase(Locale.ROOT) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Accent color (#RRGGBB)") },
        isError = !Regex("#[0-9A-Fa-f]{6}").matches(appearanceHex.value),
        singleLine = true
    )
    // Color preview, only for a valid hex value
    if (Regex("#[0-9A-Fa-f]{6}").matches(appearanceHex.value)) {
        // parseColor is reached only after the pattern check; a six-digit value gives an opaque
        // color.
        Box(modifier = Modifier.fillMaxWidth().height(32.dp).background(color = Color(android.graphics.Color.parseColor(appearanceHex.value))))
    }
    // Enabled only when no appearance call is running and the hex passes the same pattern.
    Button(
        onClick = {
            scope.launch {
                // Receives the hex holder itself, so it reads the value current when the coroutine
                // runs.
                saveAppearance(appearanceHex, prefs, appearanceBusy, base, token, pendingConfig, appearanceStatus, error)
            }
        },
        modifier = Modifier.fillMaxWidth().height(56.dp),
        enabled = !appearanceBusy.value && Regex("#[0-9A-Fa-f]{6}").matches(appearanceHex.value)
    ) {
        Text("Apply color")
    }
    // Unlike Apply, this stays enabled for an invalid hex; only appearanceBusy blocks it.
    OutlinedButton(
        onClick = {
            scope.launch {
                resetAppearance(prefs, appearanceBusy, base, token, pendingConfig, appearanceHex, appearanceStatus, error)
            }
        },
        modifier = Modifier.fillMaxWidth().height(56.dp),
        enabled = !appearanceBusy.value
    ) {
        Text("Reset color")
    }
    // The status line appears only when non-blank.
    if (!appearanceStatus.value.isBlank()) {
        Text(appearanceStatus.value)
    }
    // A pending config takes precedence over the active one; remember(prefs) keeps the same action
    // across recompositions and rebuilds it only when prefs changes, so new base, token or
    // pendingConfig holders passed later are not picked up.
    KioskTypographySettings(pendingConfig.value ?: config.value, remember(prefs) { saveTypographyAction(prefs, base, token, pendingConfig) })
    CustomerControlSettings(pendingConfig.value ?: config.value, remember(prefs) { saveCustomerControlAction(prefs, base, token, pendingConfig) })
    OperatorSection("Customer Page Titles / Attract") {
        // Gets both configs rather than one picked here.
        CustomerAttractEditor(prefs, pendingConfig, config, base, token)
    }
}
