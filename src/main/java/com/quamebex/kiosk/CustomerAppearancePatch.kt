/*
 * Same flow as the bribetec CustomerAppearancePatch, using its KioskConfig and request: the reply
 * to the posted patch becomes a config saved under "config" and staged in pendingConfig.
 */
package com.quamebex.kiosk

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.bribetec.kiosk.KioskConfig
import com.bribetec.kiosk.request
import org.json.JSONObject

class CustomerAppearancePatch(
    private val prefs: SharedPreferences,
    private val base: MutableState<String>,
    private val token: MutableState<String>,
    private val pendingConfig: MutableState<KioskConfig?>,
) {
    suspend operator fun invoke(patch: JSONObject) {
        // A failing request throws before anything is saved or staged.
        val cfg = KioskConfig(request(base.value, token.value, "/device/customer-appearance", "POST", patch))
        prefs.edit().putString("config", cfg.raw()).apply()
        pendingConfig.value = cfg
    }
}
