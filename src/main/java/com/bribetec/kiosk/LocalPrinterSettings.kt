/*
 * Builds two operator settings panels in Compose: one for a local pickup-ticket printer and one
 * for a kiosk fee, each wrapped in the shared OperatorSection card. The printer panel keeps no
 * printer state of its own; it reads its fields from the LocalPrinterController and sends every
 * action back to it, running suspend calls in a scope tied to the composition. The fee panel loads
 * its settings once through the supplied load function and holds them in local state. It then
 * writes them back through save and keeps the name and enabled flag the server replies with.
 */
package com.bribetec.kiosk

import android.Manifest
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.math.BigDecimal

/**
 * Card with full width, 16dp inner padding and 12dp spacing, so every panel's rows line up the
 * same way; content runs inside the Column's scope.
 */
@Composable
fun OperatorSection(
    title: String,
    content: @Composable ColumnScope.() -> Unit
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(title, style = MaterialTheme.typography.titleLarge)
            content()
        }
    }
}

/**
 * Every value shown here is read from printer on each recomposition, so the screen updates
 * whenever the controller's observable state changes.
 */
@Composable
fun LocalPrinterSection(printer: LocalPrinterController, deviceName: String) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The printer refreshes once the permission dialog returns, whatever the user chose, so
    // hasBluetoothPermission and the device lists are read again.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { scope.launch { printer.refresh() } }
    // Toggles only the diagnostic block near the end; it is remembered per composition and is not
    // saved.
    var details by remember { mutableStateOf(false) }

    OperatorSection("Local Printer") {
        Row(
            Modifier.fillMaxWidth(),
            Arrangement.SpaceBetween,
            Alignment.Top
        ) {
            Text("Print customer pickup ticket")
            Switch(printer.enabled, onCheckedChange = printer::changeEnabled)
        }

        Text("Transport")
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // One chip per PrinterTransport entry; the when has to cover each entry, so adding a
            // transport means adding a label here.
            PrinterTransport.entries.forEach { mode ->
                FilterChip(
                    selected = printer.transport == mode,
                    onClick = { printer.changeTransport(mode) },
                    label = {
                        Text(
                            when (mode) {
                                PrinterTransport.USB -> "USB"
                                PrinterTransport.BLUETOOTH -> "Bluetooth"
                                PrinterTransport.AUTO -> "Auto"
                            }
                        )
                    }
                )
            }
        }
        // ifBlank shows "None" for an empty or whitespace-only selection.
        Text(
            "Selected USB: ${printer.selectedUsb.ifBlank { "None" }}\n" +
                "Selected Bluetooth: ${printer.selectedBluetooth.ifBlank { "None" }}"
        )
        // When the printer is off, the connection state is not shown at all.
        Text(
            "Printer: ${
                if (!printer.enabled) "Disabled (optional)"
                else printer.connectionState.label
            }"
        )
        Text("Printer status: ${printer.status}")
        OutlinedButton(
            onClick = { scope.launch { printer.refresh() } },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Refresh devices") }

        // Written as "not Bluetooth" rather than "is USB", so AUTO shows the USB list as well as
        // the Bluetooth one below.
        if (printer.transport != PrinterTransport.BLUETOOTH) {
            // If reading productName throws or returns null, the label falls back to deviceName.
            printer.usbDevices.forEach { device ->
                val label = runCatching { device.productName }
                    .getOrNull() ?: device.deviceName
                Text("$label · ${device.vendorId}:${device.productId}")
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    OutlinedButton(onClick = { printer.selectUsb(device) }) {
                        Text("Select USB")
                    }
                    OutlinedButton(onClick = {
                        printer.requestUsbPermission(device)
                    }) { Text("Request USB permission") }
                }
            }
        }

        // Shown for BLUETOOTH and AUTO alike.
        if (printer.transport != PrinterTransport.USB) {
            if (!printer.hasBluetoothPermission()) {
                // The runtime request is made only on API 31 and up; on older versions the click
                // does nothing.
                Button(onClick = {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        launcher.launch(arrayOf(Manifest.permission.BLUETOOTH_CONNECT))
                    }
                }) { Text("Grant Bluetooth permission") }
            }
            Text("Bluetooth Classic / SPP: pair your printer in Android settings, then refresh.")
            // runCatching keeps the screen from crashing if no activity handles the settings
            // intent.
            OutlinedButton(onClick = {
                runCatching {
                    context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                }
            }) { Text("Open Bluetooth settings") }
            // An unnamed device is listed by its address.
            printer.bluetoothDevices.forEach { device ->
                OutlinedButton(
                    onClick = { printer.selectBluetooth(device) },
                    modifier = Modifier.fillMaxWidth()
                ) { Text(device.name ?: device.address) }
            }
        }

        // Both print buttons are disabled while the controller reports busy, so a second job can't
        // be started from here during a print.
        OutlinedButton(
            onClick = { scope.launch { printer.test(deviceName) } },
            modifier = Modifier.fillMaxWidth(),
            enabled = !printer.busy
        ) { Text("Test print") }
        // Reprint also needs a stored last ticket; the 56dp minimum height matches the fee save
        // button.
        OutlinedButton(
            onClick = { scope.launch { printer.reprint() } },
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
            enabled = !printer.busy && printer.hasLastTicket
        ) { Text("Reprint last ticket") }

        OutlinedButton(onClick = { details = !details }) {
            Text(if (details) "Hide details" else "Show details")
        }
        // Lists a usbDetails line for each USB device, even when the transport is Bluetooth.
        if (details) {
            Text("USB endpoint type: 2 = bulk. No USB model/VID/PID is assumed.")
            printer.usbDevices.forEach { device ->
                Text(printer.usbDetails(device))
            }
        }
        Text(
            "Printing does not create a Square order or payment. After a " +
                "partial/uncertain print use manual Reprint; automatic retry is disabled.",
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Returns whole cents for a fee from 0.00 to 100.00, or null. For example, "0.20" gives 20 and
 * "12.5" gives 1250, while "150" gives 15000, which is out of range and so null.
 */
fun fixedFeeCents(text: String): Int? =
    Regex("[0-9]{1,3}(\\.[0-9]{1,2})?").matches(text).takeIf { it }?.let {
        // With at most two decimals, moving the point two places always gives an integer.
        // runCatching turns any BigDecimal or exact-conversion failure into null.
        runCatching { BigDecimal(text).movePointRight(2).intValueExact() }.getOrNull()
            ?.takeIf { amount -> amount in 0..10_000 }
    }

/**
 * load runs once, when the section first enters composition. save receives enabled, name and
 * amount in cents and must reply with at least enabled and name.
 */
@Composable
fun KioskFeeSection(
    load: suspend () -> JSONObject,
    save: suspend (JSONObject) -> JSONObject
) {
    val scope = rememberCoroutineScope()
    var enabled by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("Convenience Fee") }
    var amount by remember { mutableStateOf("0.20") }
    var ready by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("") }
    // Keyed on Unit, so it loads only once per composition rather than on every recomposition.
    LaunchedEffect(Unit) {
        try {
            val fee = load()
            enabled = fee.getBoolean("enabled")
            name = fee.getString("name")
            // The server stores integer cents. For example, 20 becomes "0.20" and 0 becomes
            // "0.00", which keeps the field in a format fixedFeeCents accepts.
            amount = BigDecimal(fee.getInt("amount")).movePointLeft(2).toPlainString()
            ready = true
        } catch (e: Exception) {
            // ready stays false here, so the switch, fields and save button all stay disabled
            // after a failed load.
            status = "Fee settings unavailable. Check connection."
        }
    }
    OperatorSection("Kiosk Fee") {
        Row(
            Modifier.fillMaxWidth(),
            Arrangement.SpaceBetween,
            Alignment.Top
        ) {
            Text("Enable Kiosk Fee")
            // Until a load succeeds, and while a save runs, the switch can't be changed.
            Switch(enabled, { enabled = it }, enabled = ready && !busy)
        }
        OutlinedTextField(
            name,
            { name = it },
            Modifier.fillMaxWidth(),
            enabled = ready && !busy,
            singleLine = true,
            label = { Text("Name") }
        )
        OutlinedTextField(
            amount,
            { amount = it },
            Modifier.fillMaxWidth(),
            enabled = ready && !busy,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            label = { Text("Amount") }
        )
        Text(
            "Zero amount means no fee. Fixed, non-taxable Square service charge; " +
                "excluded from percentage-tip basis.",
            style = MaterialTheme.typography.bodySmall
        )
        // Computed again on each recomposition from the current text, so the save button follows
        // every keystroke.
        val cents = fixedFeeCents(amount)
        // Name must be 1-60 characters after trimming and contain no control characters
        val valid = cents != null && name.trim().length in 1..60 &&
            name.all { it >= ' ' && it != '\u007F' }
        Button(
            onClick = {
                scope.launch {
                    busy = true
                    // Any exception from save becomes the failure message.
                    status = runCatching {
                        save(JSONObject().put("enabled", enabled).put("name", name).put("amount", cents))
                    }.mapCatching { reply ->
                        enabled = reply.getBoolean("enabled")
                        // Only enabled and name are taken from the reply; amount keeps the text
                        // that was typed. A reply missing either key fails in mapCatching and
                        // shows the failure message.
                        name = reply.getString("name")
                        "Fee saved"
                    }.getOrElse { "Update failed. Check connection." }
                    // runCatching and mapCatching turn a failed save or an unreadable reply into a
                    // status message, so busy is always cleared after the save completes.
                    busy = false
                }
            },
            Modifier.fillMaxWidth().heightIn(min = 56.dp),
            enabled = ready && !busy && valid
        ) { Text("Save fee") }
        // Stays empty until a load fails or a save finishes.
        if (status.isNotBlank()) Text(status)
    }
}
