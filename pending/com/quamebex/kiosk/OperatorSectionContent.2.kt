package com.quamebex.kiosk

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Locale

// Appearance color, typography, customer controls and attract settings of the operator panel.
@Composable
internal fun ColumnScope.OperatorSectionContent(scope: CoroutineScope, prefs: SharedPreferences, pendingConfig: MutableState<KioskConfig?>, config: MutableState<KioskConfig>, appearanceHex: MutableState<String>, appearanceBusy: MutableState<Boolean>, base: MutableState<String>, token: MutableState<String>, appearanceStatus: MutableState<String>, error: MutableState<String>) {
    // Keyed on Unit, so the appearance load runs once when this content enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        loadAppearanceEffect(pendingConfig, config, appearanceHex)
    }
    // Input is uppercased with Locale.ROOT so the result does not depend on the device locale. The
    // field shows an error unless the text is exactly # plus six hex digits, e.g. "#1A2B3C" passes
    // and "#1A2B3" fails.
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
        // parseColor is only reached after the regex check, so partly typed text never gets here.
        Box(modifier = Modifier.fillMaxWidth().height(32.dp).background(color = Color(android.graphics.Color.parseColor(appearanceHex.value))))
    }
    // Disabled while busy or while the hex is invalid, so a save never runs on a malformed value.
    Button(
        onClick = {
            scope.launch {
                saveAppearance(appearanceHex, prefs, appearanceBusy, base, token, pendingConfig, appearanceStatus, error)
            }
        },
        modifier = Modifier.fillMaxWidth().height(56.dp),
        enabled = !appearanceBusy.value && Regex("#[0-9A-Fa-f]{6}").matches(appearanceHex.value)
    ) {
        Text("Apply color")
    }
    // Reset is gated only by busy, so it works even when the field text is invalid.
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
    if (!appearanceStatus.value.isBlank()) {
        Text(appearanceStatus.value)
    }
    // A pending config, when present, wins over the current one. Each action is built once per
    // prefs instance and kept across recompositions.
    KioskTypographySettings(pendingConfig.value ?: config.value, remember(prefs) { saveTypographyAction(prefs, base, token, pendingConfig) })
    CustomerControlSettings(pendingConfig.value ?: config.value, remember(prefs) { saveCustomerControlAction(prefs, base, token, pendingConfig) })
    OperatorSection("Customer Page Titles / Attract") {
        CustomerAttractEditor(prefs, pendingConfig, config, base, token)
    }
}
