/*
 * Shows a device panel whose name and prefix edits are checked by validDeviceName and
 * validOrderPrefix when Save is pressed; only input passing both checks reaches onSave. The caller
 * controls the busy and status values, and deviceSettingsError maps server codes to user text.
 */
package com.bribetec.kiosk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import java.util.Locale

/**
 * Allows 1–12 characters from A–Z, digits and hyphen, with a letter or digit first and last. For
 * example, "A" and "AB-12" pass, while "-AB", "AB-" and lowercase "ab" fail.
 */
internal fun validOrderPrefix(value: String): Boolean =
    value.matches(Regex("[A-Z0-9](?:[A-Z0-9-]{0,10}[A-Z0-9])?"))

/**
 * Length is checked after trimming, so "   " fails, while " Lobby " passes and is saved trimmed.
 */
internal fun validDeviceName(value: String): Boolean {
    val trimmed = value.trim()
    // Control characters are rejected anywhere in the raw input, not only in the trimmed part.
    return trimmed.length in 1..120 && value.all { it.code >= 32 && it.code != 127 }
}

/**
 * Any code not listed here falls back to the generic retry message.
 */
internal fun deviceSettingsError(code: String): String = when (code) {
    "INVALID_REQUEST" -> "Use a device name and 1–12 letters A–Z or digits for the prefix."
    "DUPLICATE_ORDER_PREFIX" -> "That prefix is assigned or reserved for another device. Choose a different prefix."
    else -> "Device settings could not be saved. Please try again."
}

@Composable
internal fun DeviceSettingsSection(
    deviceId: String,
    name: String,
    prefix: String,
    busy: Boolean,
    status: String,
    onSave: (String, String) -> Unit
) {
    // Keying on name replaces unsaved typing whenever the caller passes a new name. The prefix
    // field below works the same way.
    var editedName by remember(name) { mutableStateOf(name) }
    var editedPrefix by remember(prefix) { mutableStateOf(prefix) }
    // Unkeyed, so a validation message stays on screen through name or prefix updates until the
    // next Save press.
    var validation by remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Device", style = MaterialTheme.typography.titleLarge)
        var technicalDetailsExpanded by remember { mutableStateOf(false) }
        Text(name, style = MaterialTheme.typography.headlineSmall)
        TextButton(onClick = { technicalDetailsExpanded = !technicalDetailsExpanded }) {
            Text(if (technicalDetailsExpanded) "Hide technical details" else "Technical details")
        }
        if (technicalDetailsExpanded) {
            Text("Immutable device ID: $deviceId")
        }
        OutlinedTextField(value = editedName, onValueChange = { editedName = it }, modifier = Modifier.fillMaxWidth(), enabled = !busy, label = { Text("Device name") }, singleLine = true)
        // Locale.ROOT keeps uppercasing independent of the device locale, so a typed "i" becomes
        // "I" even under a Turkish locale and can pass the A–Z check.
        OutlinedTextField(value = editedPrefix, onValueChange = { editedPrefix = it.uppercase(Locale.ROOT) }, modifier = Modifier.fillMaxWidth(), enabled = !busy, label = { Text("Order prefix") }, singleLine = true)
        Text("Prefix changes apply only to new orders. Existing order numbers and Terminal pairing stay unchanged.")
        val canSave = !busy && deviceId.isNotBlank()
        // Validation runs only on press and reports just the first failing field. onSave gets the
        // trimmed name and the already uppercased prefix.
        Button(onClick = {
            validation = when {
                !validDeviceName(editedName) -> "Device name must contain 1–120 characters."
                !validOrderPrefix(editedPrefix) -> "Order prefix must contain 1–12 letters A–Z or digits, without spaces."
                else -> ""
            }
            if (validation.isBlank()) onSave(editedName.trim(), editedPrefix)
        }, enabled = canSave, modifier = Modifier.fillMaxWidth().height(56.dp)) { Text(if (busy) "Saving…" else "Save Device Settings") }
        if (validation.isNotBlank()) Text(validation, color = MaterialTheme.colorScheme.error)
        if (status.isNotBlank()) Text(status)
    }
}
