/*
 * Seeds the color field from the theme background color of the pending config, else the active
 * one.
 */
package com.quamebex.kiosk

import androidx.compose.runtime.MutableState
import com.bribetec.kiosk.KioskConfig
import org.json.JSONObject

internal fun loadAppearanceHex(
    pendingConfig: MutableState<KioskConfig?>,
    config: MutableState<KioskConfig>,
    appearanceHex: MutableState<String>
) {
    // Uses #FFF9F5 when either the theme object or its backgroundColor is missing.
    appearanceHex.value = JSONObject((pendingConfig.value ?: config.value).raw()).optJSONObject("theme")?.optString("backgroundColor", "#FFF9F5") ?: "#FFF9F5"
}
