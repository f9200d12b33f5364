/*
 * Provides a Compose form for editing a kiosk device's name and order prefix, with local
 * validation before anything is saved. Helper functions check each field and turn error codes into
 * user-facing messages. The composable keeps editable copies of the incoming values, validates
 * them when Save is pressed, and calls onSave only when both checks pass, while the caller
 * supplies busy and status for feedback.
 */
package com.quamebex.kiosk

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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Accepts 1 to 12 characters of uppercase A–Z, digits and inner hyphens, and the first and last
 * must be a letter or digit: "AB-1" matches, while "-AB", "ab" and a 13-character value do not.
 */
internal fun validOrderPrefix(value: String): Boolean = Regex("[A-Z0-9](?:[A-Z0-9-]{0,10}[A-Z0-9])?").matches(value)
internal fun validDeviceName(value: String): Boolean {
    val normalized = value.trim()
    // The length counts the trimmed name; control characters are rejected anywhere in the raw input.
    return normalized.length in 1..120 && value.none { it < ' ' || it == '\u007f' }
}

/**
 * Any code not listed, including an empty one, gets the generic retry message.
 */
internal fun deviceSettingsError(code: String): String = when (code) {
    "DUPLICATE_ORDER_PREFIX" -> "That prefix is assigned or reserved for another device. Choose a different prefix."
    "INVALID_REQUEST" -> "Use a device name and 1–12 letters A–Z or digits for the prefix."
    else -> "Device settings could not be saved. Please try again."
}

@Composable
fun DeviceSettingsSection(
    deviceId: String,
    name: String,
    prefix: String,
    busy: Boolean,
    status: String,
    onSave: (String, String) -> Unit,
) {
    // Keying remember on the incoming value discards the local edit whenever the caller passes a
    // new name, so a value saved and sent back replaces the field's text.
    var editedName by remember(name) { mutableStateOf(name) }
    var editedPrefix by remember(prefix) { mutableStateOf(prefix) }
    // These are not keyed, so a validation message and the details toggle survive changes to the
    // incoming values.
    var validation by remember { mutableStateOf("") }
    var details by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        Text("Device", style = MaterialTheme.typography.titleLarge)
        Text(name, style = MaterialTheme.typography.headlineSmall)
        TextButton(onClick = { details = !details }) { Text(if (details) "Hide technical details" else "Technical details") }
        if (details) Text("Immutable device ID: $deviceId")
        OutlinedTextField(
            value = editedName,
            onValueChange = { editedName = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            label = { Text("Device name") },
            singleLine = true
        )
        // The prefix is uppercased as it is typed, so lowercase input such as "ab" becomes "AB"
        // and can pass the uppercase-only pattern.
        OutlinedTextField(
            value = editedPrefix,
            onValueChange = { editedPrefix = it.uppercase() },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            label = { Text("Order prefix") },
            singleLine = true
        )
        Text("Prefix changes apply only to new orders. Existing order numbers and Terminal pairing stay unchanged.")
        // Save stays disabled while busy or when deviceId is blank, so onSave is never reached
        // without a device ID.
        Button(
            onClick = {
                validation = when {
                    // The name is checked first, so if both fields are invalid only the name
                    // message is shown.
                    !validDeviceName(editedName) -> "Device name must contain 1–120 characters."
                    !validOrderPrefix(editedPrefix) -> "Order prefix must contain 1–12 letters A–Z or digits, without spaces."
                    else -> ""
                }
                if (validation.isBlank()) {
                    // Only the name is trimmed, since the prefix pattern already rejects spaces.
                    onSave(editedName.trim(), editedPrefix)
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            enabled = !busy && deviceId.isNotBlank()
        ) { Text(if (busy) "Saving…" else "Save Device Settings") }
        // A successful check sets validation to empty, which clears any earlier message before
        // onSave runs.
        if (validation.isNotBlank()) Text(validation, color = MaterialTheme.colorScheme.error)
        if (status.isNotBlank()) Text(status)
    }
}
