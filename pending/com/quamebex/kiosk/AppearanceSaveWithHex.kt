/*
 * Calls kioskUpdateAppearance with every held state, passing the current appearanceHex value as
 * the last argument.
 */
package com.quamebex.kiosk

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

class AppearanceSaveWithHex(
    private val prefs: SharedPreferences,
    private val appearanceBusy: MutableState<Boolean>,
    private val base: MutableState<String>,
    private val token: MutableState<String>,
    private val pendingConfig: MutableState<KioskConfig?>,
    private val appearanceHex: MutableState<String?>,
    private val appearanceStatus: MutableState<String?>,
    private val error: MutableState<String?>,
) {
    suspend operator fun invoke() {
        // appearanceHex.value is read at each call, not at construction, so the latest hex is the
        // one sent.
        kioskUpdateAppearance(prefs, appearanceBusy, base, token, pendingConfig, appearanceHex, appearanceStatus, error, appearanceHex.value)
    }
}
