/*
 * Two-step PIN change: the first entry must pass store.valid and is held in first, and the confirm
 * step saves only when the second entry matches and store.save succeeds.
 */
package com.quamebex.kiosk

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

@Composable
internal fun ChangeOperatorPinDialog(store: OperatorPinStore, onDismiss: () -> Unit, onSaved: () -> Unit) {
    var first by remember { mutableStateOf("") }
    if (first.isBlank()) OperatorNumericPin("New PIN — 6–32 digits", "PIN must contain 6–32 digits.", onDismiss) { pin ->
        if (store.valid(pin)) {
            first = pin
            true
        } else false
    } else key(first) {
        OperatorNumericPin("Confirm New PIN", "PIN entries do not match, or save failed.", {
            // Clearing first before dismissing makes a later reopen start at the new-PIN step.
            first = ""
            onDismiss()
        }) { pin ->
            if (pin == first && store.save(pin)) {
                first = ""
                onSaved()
                true
            } else false
        }
    }
}
