package com.quamebex.kiosk

import android.view.SoundEffectConstants
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Pure keypad logic, no Compose/Android dependency:
 * given the current value and a key press, return the new value.
 * - "\u232b": drop the last digit (no-op when empty).
 * - a single digit '0'-'9': append, capped at 32 characters (no-op at cap).
 * - anything else: return value unchanged.
 */
fun pinKey(value: String, key: String): String = when {
    key == "\u232b" -> value.dropLast(1)
    // Multi-character keys such as the placeholder "" fall through to the else branch, so only
    // single digits are ever appended.
    key.length == 1 && key[0] in '0'..'9' ->
        if (value.length >= 32) value else value + key
    else -> value
}

/**
 * Generic numeric-PIN dialog.
 * [onOpen] is called with the entered PIN on submit; return true to accept it
 * or false to clear the field and show an error.
 * - no visible text field and no system keyboard: just a readout row
 *   (a "●" per digit) plus a tap keypad below.
 * Cancel and "Open" are placed as AlertDialog's dismissButton and
 * confirmButton.
 */
@Composable
fun OperatorNumericPin(
    title: String = "Operator PIN",
    errorMessage: String = "Incorrect PIN",
    onCancel: () -> Unit,
    onOpen: (String) -> Boolean,
) {
    // Held only while the dialog stays in composition, so reopening it starts empty.
    var value by remember { mutableStateOf("") }
    // Any key press resets this, so the error text stays visible only until the next tap.
    var rejected by remember { mutableStateOf(false) }

    // Used to play a click sound on button presses.
    val view = LocalView.current

    // Back press and tapping outside call onCancel too, so they behave exactly like Cancel.
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text(title) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Every entered character as a small filled dot.
                Text(
                    text = "\u25CF".repeat(value.length),
                    modifier = Modifier.fillMaxWidth().height(40.dp),
                    fontSize = 28.sp,
                    textAlign = TextAlign.Center,
                )

                // Tap keypad grid (rows of: 1 2 3 / 4 5 6 / 7 8 9 / _ 0 DEL),
                // rendered as plain Rows.
                val rows = listOf(
                    listOf("1", "2", "3"),
                    listOf("4", "5", "6"),
                    listOf("7", "8", "9"),
                    listOf("", "0", "\u232B"),
                )
                rows.forEach { row ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        for (key in row) {
                            // The empty label in the last row is a placeholder. A Spacer with the
                            // same weight as the buttons keeps "0" in the middle column and the
                            // delete key under "9".
                            if (key.isEmpty()) {
                                Spacer(Modifier.weight(1f))
                            } else {
                                OutlinedButton(
                                    onClick = {
                                        view.playSoundEffect(SoundEffectConstants.CLICK)
                                        value = pinKey(value, key)
                                        rejected = false
                                    },
                                    modifier = Modifier.weight(1f).height(64.dp),
                                ) { Text(key) }
                            }
                        }
                    }
                }

                if (rejected) {
                    Text(
                        text = errorMessage,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    view.playSoundEffect(SoundEffectConstants.CLICK)
                    if (onOpen(value)) {
                        // accepted; closing the dialog is up to the caller
                    } else {
                        // Clearing the value also disables Open, because it is enabled only while
                        // value is non-empty. A rejected PIN must be typed again in full before it
                        // can be resubmitted.
                        value = ""
                        rejected = true
                    }
                },
                enabled = value.isNotEmpty(),
            ) { Text("Open") }
        },
        dismissButton = {
            TextButton(onClick = onCancel) { Text("Cancel") }
        },
    )
}
