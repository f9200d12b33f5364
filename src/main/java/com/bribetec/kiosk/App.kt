package com.bribetec.kiosk

import android.content.Context
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

// Root composable of the kiosk: holds the session state and shows the screen it names.
@Composable
fun App() {
    val context = LocalContext.current
    val prefs = context.getSharedPreferences("kiosk", Context.MODE_PRIVATE)
    val base = remember { mutableStateOf(prefs.getString("base", "https://kiosk-api.example/staging") ?: "https://kiosk-api.example/staging") }
    val token = remember { mutableStateOf("") }
    val screen = remember { mutableStateOf(if (base.value.isNotBlank() && token.value.isNotBlank()) "preflight" else "setup") }
    MaterialTheme {
        when (screen.value) {
            "setup" -> KioskSetupScreen(base, token)
        }
    }
}
