/*
 * Posts a customer-appearance patch to the device endpoint and turns the reply into a KioskConfig,
 * which is both persisted and published through pendingConfig.
 */
package com.bribetec.kiosk

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import org.json.JSONObject

class CustomerAppearancePatch(
    private val prefs: SharedPreferences,
    private val base: MutableState<String>,
    private val token: MutableState<String>,
    private val pendingConfig: MutableState<KioskConfig?>,
) {
    // The response is the updated config; store it and stage it as pending.
    suspend operator fun invoke(patch: JSONObject) {
        // If request throws, nothing is saved and pendingConfig keeps its old value.
        val response = request(base.value, token.value, "/device/customer-appearance", "POST", patch)
        val cfg = KioskConfig(response)
        // apply writes asynchronously, so the save is not awaited before pendingConfig changes.
        prefs.edit().putString("config", cfg.raw()).apply()
        pendingConfig.value = cfg
    }
}
