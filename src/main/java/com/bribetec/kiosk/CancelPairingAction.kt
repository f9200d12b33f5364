/*
 * Cancels a pending pairing on the server, then wipes the stored pairing secret, the saved pairing
 * id and code, and the in-memory pairing values, and picks the next screen.
 */
package com.bribetec.kiosk

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal suspend fun cancelPairing(
    store: DeviceCredentialStore,
    prefs: SharedPreferences,
    base: MutableState<String>,
    pairingId: MutableState<String>,
    pairingSecret: MutableState<String>,
    pairingCode: MutableState<String>,
    token: MutableState<String>,
    screen: MutableState<String>,
    error: MutableState<String>
) {
    try {
        // If this request throws, none of the clearing below runs, so the pairing state stays
        // intact and only the error text is set.
        pairingRequest(base.value, "/pairings/${pairingId.value}/cancel", "POST", pairingSecret.value)
        store.clearPairingSecret()
        prefs.edit().remove("pairingId").remove("pairingCode").apply()
        pairingId.value = ""
        pairingCode.value = ""
        pairingSecret.value = ""
        // With no token yet the kiosk goes to setup; an existing token sends it to preflight.
        screen.value = if (token.value.isBlank()) "setup" else "preflight"
    } catch (failure: Exception) {
        error.value = "Could not cancel pairing: ${failure.message}"
    }
}
