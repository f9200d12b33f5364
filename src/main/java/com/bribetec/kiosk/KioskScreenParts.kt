/*
 * Composable parts of the attract-screen banner and the maintenance confirmation dialog, each
 * reading and writing MutableState holders handed to its constructor instead of owning state. The
 * banner shows the admission status, adds the startup message only in one narrow case, and raises
 * a retry counter. The dialog parts all key off maintenanceAction: "exit" selects the exit wording
 * and action, and any other value selects restart. Both dialog buttons reset that value to an
 * empty string.
 */
package com.bribetec.kiosk

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Banner over the attract screen after a refused tap: the admission status, what startup still
 * lacks, and a new health check on request.
 */
internal class KioskWelcomeBanner(
    private val admissionStatus: MutableState<String>,
    private val admissionRequested: MutableState<Boolean>,
    private val startup: MutableState<StartupReadiness>,
    private val idleHealthRetry: MutableIntState,
) {
    @Composable
    operator fun invoke() {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(admissionStatus.value)
            // The startup message shows only when admission was requested and startup is neither
            // ready nor still checking; for example, a request made while checking is true shows
            // nothing extra.
            if (admissionRequested.value && !startup.value.ready && !startup.value.checking) Text(startup.value.message)
            // The tap only increments idleHealthRetry, so the check reruns wherever that counter
            // is observed, and each tap yields a new value.
            TextButton({ idleHealthRetry.intValue += 1 }) { Text("Try again") }
        }
    }
}

/** Confirm button of the maintenance dialog: restarts the app or leaves kiosk mode. */
internal class KioskMaintenanceConfirmButton(private val context: Context, private val maintenanceAction: MutableState<String>) {
    @Composable
    operator fun invoke() {
        Button({
            // The action is read before it is cleared, because reading it afterwards would always
            // see an empty string and so always restart.
            val action = maintenanceAction.value
            maintenanceAction.value = ""
            // The cast assumes the given Context is an Activity; any other Context throws
            // ClassCastException here.
            val activity = context as Activity
            // Only the exact string "exit" leaves kiosk mode; any other value, including an
            // unexpected one, restarts.
            if (action == "exit") OperatorActions.exit(activity) else OperatorActions.restart(activity)
        }) { Text(if (maintenanceAction.value == "exit") "Exit Kiosk Mode" else "Restart App") }
    }
}

/** Dismiss button of the maintenance dialog. */
internal class KioskMaintenanceDismissButton(private val maintenanceAction: MutableState<String>) {
    @Composable
    operator fun invoke() {
        TextButton({ maintenanceAction.value = "" }) { Text("Cancel") }
    }
}

/** Title of the maintenance dialog. */
internal class KioskMaintenanceTitle(private val maintenanceAction: MutableState<String>) {
    @Composable
    operator fun invoke() {
        Text(if (maintenanceAction.value == "exit") "Exit kiosk mode?" else "Restart the app?")
    }
}

@Composable
internal fun MaintenanceDialogText() {
    Text("Customers cannot order until the kiosk is back on its attract screen.")
}
