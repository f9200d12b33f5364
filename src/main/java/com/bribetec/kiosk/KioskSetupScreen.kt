package com.bribetec.kiosk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// The screen a new device starts on: the backend address and the pairing request.
@Composable
internal fun KioskSetupScreen(base: MutableState<String>, token: MutableState<String>) {
    Column(Modifier.fillMaxSize().padding(32.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text("Kiosk setup", style = MaterialTheme.typography.headlineMedium)
        OutlinedTextField(base.value, { base.value = it.trim() }, Modifier.fillMaxWidth(), label = { Text("Backend address") }, singleLine = true)
        Button(onClick = {}, enabled = base.value.startsWith("https://"), modifier = Modifier.fillMaxWidth().height(56.dp)) { PairingButtonLabel(token) }
    }
}
