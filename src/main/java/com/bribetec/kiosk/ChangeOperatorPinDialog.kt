/*
 * Collects a new operator PIN in two OperatorNumericPin steps, keeping the first entry that
 * store.valid accepts in local pending state. Once pending is non-blank, a confirmation step takes
 * over. It saves through store only when both entries match. Success clears pending and calls
 * onSaved, while cancelling the confirmation clears it and calls onDismiss.
 */
package com.bribetec.kiosk

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/**
 * Two-step change flow: new PIN, then confirm.
 * Validation and saving live in [OperatorPinStore].
 */
@Composable
internal fun ChangeOperatorPinDialog(
    store: OperatorPinStore,
    onDismiss: () -> Unit,
    onSaved: () -> Unit
) {
    // Held only in memory for this dialog. Never persisted directly.
    var pending by remember { mutableStateOf("") }

    // A blank pending value selects the entry step, so resetting pending to empty sends the dialog
    // back here.
    if (pending.isBlank()) {
        OperatorNumericPin(
            title = "New PIN — 6–32 digits",
            errorMessage = "PIN must contain 6–32 digits.",
            onCancel = onDismiss,
            onOpen = remember(store) {
                { value ->
                    if (store.valid(value)) {
                        pending = value
                        true
                    } else {
                        false
                    }
                }
            }
        )
    } else {
        // Keying on pending gives the confirmation step fresh composition state for each accepted
        // new PIN.
        key(pending) {
            OperatorNumericPin(
                title = "Confirm New PIN",
                errorMessage = "PIN entries do not match, or save failed.",
                onCancel = remember(onDismiss) {
                    {
                        pending = ""
                        onDismiss()
                    }
                },
                onOpen = remember(store, onSaved) {
                    { confirm ->
                        val ok = confirm == pending && store.save(confirm)
                        // Because && short-circuits, save is attempted only when the entries
                        // match. A false result leaves pending set, so the user stays on the
                        // confirmation step.
                        if (ok) {
                            pending = ""
                            onSaved()
                        }
                        ok
                    }
                }
            )
        }
    }
}
