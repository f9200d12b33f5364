package com.bribetec.kiosk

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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Pure, unit-testable digit reducer. Keys: "0".."9", "⌫" (delete last),
// "" (blank cell — ignored). Never grows past 32 chars.
fun pinKey(value: String, key: String): String = when {
    key == "⌫" -> value.dropLast(1)   // a no-op (returns "") when empty
    // A digit is dropped once the value holds 32 chars, e.g. 32 chars plus "5" stays at 32, while
    // delete still shortens it.
    key.length == 1 && key[0] in '0'..'9' && value.length < 32 -> value + key
    else -> value                      // blank key ("") or anything else → ignored
}

// Numeric pad modal:
//   - Cancel button: onCancel()
//   - good PIN: onOpen(pin) returns true → nothing changes here
//   - bad PIN: onOpen returns false → the typed digits clear in place and the
//     error line shows
@Composable
fun OperatorNumericPin(
    title: String = "Operator PIN",
    errorMessage: String = "Incorrect PIN",
    onCancel: () -> Unit,
    onOpen: (pin: String) -> Boolean,
) {
    // Both values live only while this dialog is in the composition; showing it again starts with
    // an empty pin and no error.
    var pin by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    // The click sound plays on every pad press, including digits ignored at the 32-char limit.
    val view = LocalView.current

    AlertDialog(
        // Outside tap / back calls onCancel.
        onDismissRequest = onCancel,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The entry line: dots, never the raw digits.
                Text(
                    text = "●".repeat(pin.length),
                    fontSize = 28.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(40.dp),
                )
                // The pad: 3x4 grid; the bottom row's blank cell and its
                // delete key are the only non-digit cells.
                val rows = listOf(
                    listOf("1", "2", "3"),
                    listOf("4", "5", "6"),
                    listOf("7", "8", "9"),
                    listOf("", "0", "⌫"),
                )
                rows.forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // The "⌫" cell goes through pinKey like a digit and shows its symbol as
                        // the label.
                        row.forEach { key ->
                            if (key.isEmpty()) {
                                // The weighted Spacer takes the same share as a key, so "0" stays
                                // under "2", "5" and "8".
                                Spacer(Modifier.weight(1f))
                            } else {
                                OutlinedButton(
                                    onClick = {
                                        view.playSoundEffect(SoundEffectConstants.CLICK)
                                        pin = pinKey(pin, key)
                                        wrong = false   // retyping clears the error line
                                    },
                                    modifier = Modifier
                                        .weight(1f)
                                        .height(64.dp),
                                ) {
                                    Text(key, fontSize = 26.sp)
                                }
                            }
                        }
                    }
                }
                if (wrong) {
                    Text(
                        errorMessage,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        },
        confirmButton = {
            // Enabled only once something has been typed.
            Button(
                enabled = pin.isNotEmpty(),
                onClick = {
                    view.playSoundEffect(SoundEffectConstants.CLICK)
                    if (onOpen(pin)) {
                        // Accepted; nothing more to do here.
                    } else {
                        // Clearing the digits also disables Login again, since it requires a
                        // non-empty pin, so a second attempt needs at least one new key.
                        pin = ""
                        // This stays true until the next pad key press resets it; Cancel and
                        // dismiss leave it as is.
                        wrong = true
                    }
                },
            ) { Text("Login") }
        },
        dismissButton = {
            TextButton(onClick = onCancel) { Text("Cancel") }
        },
    )
}
