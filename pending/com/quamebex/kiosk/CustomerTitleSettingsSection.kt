/*
 * Renders the customer title settings, showing an unsaved pending config in place of the active
 * one. The save callback posts a patch to the customer-appearance endpoint, builds a KioskConfig
 * from the response, stores its raw form under "config" in preferences, and sets it as the pending
 * config, so the next recomposition shows it.
 */
package com.quamebex.kiosk

import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

/**
 * Container for the customer-app appearance settings.
 * Hosts the title settings block.
 */
class CustomerTitleSettingsSection(
    private val prefs: SharedPreferences,
    private val pendingConfigState: MutableState<KioskConfig?>,
    private val configState: MutableState<KioskConfig?>,
    private val baseState: MutableState<String>,
    private val tokenState: MutableState<String>
) {
    @Composable
    fun ColumnScope.Content() {
        // An unsaved pending config takes precedence over the active one.
        val current = pendingConfigState.value ?: configState.value
        // Kept across recompositions and rebuilt only when prefs changes.
        val loader = remember(prefs) { CustomerAppearanceLoader(prefs, baseState, tokenState) }
        val refresher = remember { CustomerAppearanceRefresher(baseState, tokenState) }
        // The states are read when the callback runs, so a changed base or token is used without
        // rebuilding it.
        val saveConfig: suspend (JSONObject) -> Unit = remember(prefs) {
            { patch ->
                val response = request(
                    baseState.value,
                    tokenState.value,
                    "/device/customer-appearance",
                    "POST",
                    patch
                )
                val newConfig = KioskConfig(response)
                // apply() writes in the background.
                prefs.edit().putString("config", newConfig.raw()).apply()
                pendingConfigState.value = newConfig
            }
        }
        CustomerTitleSettings(current, loader, refresher, saveConfig)
    }
}
