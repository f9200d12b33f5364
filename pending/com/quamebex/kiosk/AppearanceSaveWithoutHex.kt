/*
 * Calls kioskUpdateAppearance with the same states as the hex-carrying wrapper, but the last
 * argument is always null.
 */
package com.quamebex.kiosk

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

class AppearanceSaveWithoutHex(
    private val prefs: SharedPreferences,
    private val appearanceBusy: MutableState<Boolean>,
    private val base: MutableState<String>,
    private val token: MutableState<String>,
    private val pendingConfig: MutableState<KioskConfig?>,
    private val appearanceHex: MutableState<String?>,
    private val appearanceStatus: MutableState<String?>,
    private val error: MutableState<String?>,
) {
    /**
     * The appearanceHex state itself is still forwarded. As an expression body, invoke returns
     * whatever kioskUpdateAppearance returns.
     */
    suspend operator fun invoke() = kioskUpdateAppearance(prefs, appearanceBusy, base, token, pendingConfig, appearanceHex, appearanceStatus, error, null)
}
