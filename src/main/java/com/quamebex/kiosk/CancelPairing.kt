/*
 * Cancels an in-progress pairing on the server, then clears the stored secret, the saved
 * preference keys and the in-memory pairing states. Local state is wiped only if the request
 * returns without throwing. Otherwise everything stays as it was and error holds the message.
 */
package com.quamebex.kiosk

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.bribetec.kiosk.DeviceCredentialStore
import com.bribetec.kiosk.pairingRequest

suspend fun cancelPairing(
    credentialStore: DeviceCredentialStore,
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
        // The id and secret are read here, so the clearing below has to come after this call.
        pairingRequest(base.value, "/pairings/${pairingId.value}/cancel", "POST", pairingSecret.value)
        credentialStore.clearPairingSecret()
        // apply() saves the change in the background.
        prefs.edit().remove("pairingId").remove("pairingCode").apply()
        pairingId.value = ""
        pairingCode.value = ""
        pairingSecret.value = ""
        // Without a saved token the device has to go through setup again.
        screen.value = if (token.value.isBlank()) "setup" else "preflight"
    } catch (e: Exception) {
        error.value = "Could not cancel pairing: ${e.message}"
    }
}
