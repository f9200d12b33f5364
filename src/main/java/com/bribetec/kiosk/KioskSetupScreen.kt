/*
 * The setup screen collects a backend address and starts a pairing, the pairing screen shows the
 * issued code while approval is pending, and requestPairing makes the network call and stores the
 * result. All three share MutableState holders owned by the caller. On success requestPairing
 * fills pairingId, pairingCode and pairingSecret, clears error and sets screen to "pairing". On
 * failure it writes only error, which both screens display when not blank.
 */
package com.bribetec.kiosk

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// The screen a new device starts on: the backend address and the pairing request.
@Composable
internal fun KioskSetupScreen(base: MutableState<String>, token: MutableState<String>, error: MutableState<String>, onRequest: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(32.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text("Kiosk setup", style = MaterialTheme.typography.headlineMedium)
        // Trimming on each change removes a space typed at either end at once, so the stored
        // address never has leading or trailing whitespace.
        OutlinedTextField(base.value, { base.value = it.trim() }, Modifier.fillMaxWidth(), label = { Text("Backend address") }, singleLine = true)
        Button(onClick = onRequest, enabled = base.value.startsWith("https://"), modifier = Modifier.fillMaxWidth().height(56.dp)) { PairingButtonLabel(token) }
        if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
    }
}

// Shown while a pairing waits for approval on the backend: the code to approve, and Cancel.
@Composable
internal fun KioskPairingScreen(pairingCode: MutableState<String>, error: MutableState<String>, onCancel: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(32.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text("Pairing code", style = MaterialTheme.typography.headlineMedium)
        Text(pairingCode.value, style = MaterialTheme.typography.displayLarge)
        Text("Waiting for approval")
        if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
        OutlinedButton(onClick = onCancel, modifier = Modifier.fillMaxWidth().height(56.dp)) { Text("Cancel") }
    }
}

// Creates a device pairing on the backend: its id and code go to the prefs, its claim secret to the credential store.
internal suspend fun requestPairing(
    store: DeviceCredentialStore,
    prefs: SharedPreferences,
    base: MutableState<String>,
    pairingId: MutableState<String>,
    pairingSecret: MutableState<String>,
    pairingCode: MutableState<String>,
    screen: MutableState<String>,
    error: MutableState<String>
) {
    try {
        // The address is read once here, so editing the field while the request runs does not
        // change where it goes.
        val pairing = pairingRequest(base.value, "/pairings", "POST")
        // The secret is saved before anything else is persisted. org.json's getString throws when
        // a key is missing, so a response without pairingSecret reaches the catch with nothing
        // stored.
        store.savePairingSecret(pairing.getString("pairingSecret"))
        // apply() writes asynchronously; the base stored is the one this request used.
        prefs.edit().putString("base", base.value).putString("pairingId", pairing.getString("pairingId"))
            .putString("pairingCode", pairing.getString("pairingCode")).apply()
        pairingId.value = pairing.getString("pairingId")
        pairingCode.value = pairing.getString("pairingCode")
        pairingSecret.value = pairing.getString("pairingSecret")
        error.value = ""
        // The screen switches only after every field is set, so this call never shows the pairing
        // screen with an empty code.
        screen.value = "pairing"
    } catch (failure: Exception) {
        // Any Exception ends here, including a missing JSON key. Steps that already succeeded are
        // not undone; for example, a saved secret remains if the prefs write throws.
        error.value = "Could not request a pairing code: ${failure.message}"
    }
}
