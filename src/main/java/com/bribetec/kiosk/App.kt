package com.bribetec.kiosk

import android.content.Context
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Root composable of the kiosk: holds the session state and shows the screen it names.
@Composable
fun App() {
  val context = LocalContext.current
  val prefs = context.getSharedPreferences("kiosk", Context.MODE_PRIVATE)
  val scope = rememberCoroutineScope()
  val credentialStore = remember { DeviceCredentialStore(context) }
  val base = remember { mutableStateOf(prefs.getString("base", "https://kiosk-api.example/staging") ?: "https://kiosk-api.example/staging") }
  val token = remember { mutableStateOf(credentialStore.read()) }
  val deviceState = remember(base.value) { DeviceConfigurationState(prefs, base.value) }
  val pairingId = remember { mutableStateOf(prefs.getString("pairingId", "") ?: "") }
  val pairingCode = remember { mutableStateOf(prefs.getString("pairingCode", "") ?: "") }
  val pairingSecret = remember {
    mutableStateOf(credentialStore.readPairingSecret().ifBlank {
      val legacy = prefs.getString("pairingSecret", "") ?: ""
      if (legacy.isNotBlank()) credentialStore.savePairingSecret(legacy)
      legacy
    })
  }
  val screen = remember {
    mutableStateOf(if (pairingId.value.isNotBlank() && pairingSecret.value.isNotBlank()) "pairing" else if (base.value.isNotBlank() && token.value.isNotBlank()) "preflight" else "setup")
  }
  val deviceName = remember { mutableStateOf(deviceState.device.optString("name")) }
  val error = remember { mutableStateOf("") }
  val preflightRetry = remember { mutableIntStateOf(0) }
  LaunchedEffect(screen.value, pairingId.value, pairingSecret.value) {
    if (screen.value != "pairing" || pairingId.value.isBlank() || pairingSecret.value.isBlank()) return@LaunchedEffect
    while (true) {
      try {
        val result = pairingRequest(base.value, "/pairings/${pairingId.value}", claimSecret = pairingSecret.value)
        if (result.optString("state") == "APPROVED") {
          val approvedToken = result.getString("token")
          val device = request(base.value, approvedToken, "/device")
          deviceName.value = device.optString("name")
          credentialStore.save(approvedToken)
          token.value = approvedToken
          credentialStore.clearPairingSecret()
          prefs.edit().remove("pairingId").remove("pairingCode").apply()
          pairingId.value = ""
          pairingCode.value = ""
          pairingSecret.value = ""
          error.value = ""
          screen.value = "preflight"
          preflightRetry.value += 1
          break
        }
      } catch (caught: Exception) {
        if (caught is KioskApiException && caught.statusCode == 410) {
          credentialStore.clearPairingSecret()
          prefs.edit().remove("pairingId").remove("pairingCode").apply()
          pairingId.value = ""
          pairingCode.value = ""
          pairingSecret.value = ""
          error.value = "Pairing expired or credential replaced. Request a new code."
          screen.value = "setup"
          break
        }
        error.value = "Waiting for backend: ${caught.message}"
      }
      delay(3000)
    }
  }
  MaterialTheme {
    when (screen.value) {
      "setup" -> KioskSetupScreen(base, token, error) {
        scope.launch { requestPairing(credentialStore, prefs, base, pairingId, pairingSecret, pairingCode, screen, error) }
      }
      "pairing" -> KioskPairingScreen(pairingCode, error) {
        scope.launch { cancelPairing(credentialStore, prefs, base, pairingId, pairingSecret, pairingCode, token, screen, error) }
      }
      // placeholder until the startup checks screen joins
      else -> Text("Screen: ${screen.value}")
    }
  }
}
