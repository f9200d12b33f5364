/*
 * Drives a kiosk's customer-ticket printer over USB or Bluetooth and exposes Compose state (status
 * text, connection state, device lists, saved selections, busy flag) for a UI to observe. Settings
 * and selections are read from SharedPreferences as initial state and written back on each change.
 * A registered broadcast receiver and a background IO scope run recovery, and one Mutex serializes
 * connect, test, reprint and payment tickets so printers are opened one at a time. Every print
 * resolves candidates, opens the first that connects, writes, then closes it, while per-checkout
 * outcomes are stored and announced by bumping ticketRevision.
 */
package com.bribetec.kiosk

import android.Manifest
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The factory defaults to UsbTicketPrinter; passing another one changes only what candidates()
 * builds for the chosen USB device.
 */
class LocalPrinterController(
    internal val context: Context,
    private val usbPrinterFactory: (UsbManager, UsbDevice) -> CustomerTicketPrinter = { manager, device -> UsbTicketPrinter(manager, device) }
) {

    // Holds enabled, transport, usb, bluetooth, cut, lastTicket, reprint counters and one
    // "auto.<checkout>" marker per paid checkout.
    private val prefs = context.getSharedPreferences("customer_ticket_printer", Context.MODE_PRIVATE)
    // The non-null assertion throws during construction if the system returns no USB service.
    internal val usb = context.getSystemService(UsbManager::class.java)!!
    // SupervisorJob keeps one failed launch from cancelling the others; dispose() cancels the
    // whole scope.
    private val worker = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Device name of the pending permission request; while set, refresh() leaves status alone and
    // recover() waits rather than asking again.
    internal var permissionRequestedFor: String? = null
    private val mutex = Mutex()
    // The same action string is used for the receiver filter and the permission PendingIntent, so
    // the grant result reaches this controller.
    internal val usbPermissionAction = context.packageName + ".PRINTER_USB_PERMISSION"
    internal var ticketRevision by mutableIntStateOf(0)
    // In-memory outcomes that win over persisted markers, used when the print guard could not be
    // stored.
    internal val ticketFailures = mutableStateMapOf<String, String>()
    var connectionState by mutableStateOf(PrinterConnectionState.NOT_DETECTED); internal set

    fun ticketResult(checkout: String): String {
        // Reading the state with no other use registers it, so a composable calling ticketResult
        // recomposes after each ticketRevision increment.
        ticketRevision
        if (checkout.isBlank()) return ""
        // A failure entry wins; otherwise the persisted "auto.<checkout>" value such as "SENT", or
        // an empty string when none is stored.
        return ticketFailures[checkout] ?: prefs.getString("auto.$checkout", "").orEmpty()
    }
    var status by mutableStateOf("Not detected"); private set
    var enabled by mutableStateOf(prefs.getBoolean("enabled", false)); private set
    // An unknown or stale stored name makes valueOf throw, and the value falls back to AUTO.
    var transport by mutableStateOf(runCatching {
        PrinterTransport.valueOf(prefs.getString("transport", "AUTO")!!)
    }.getOrDefault(PrinterTransport.AUTO)); private set
    var usbDevices by mutableStateOf<List<UsbDevice>>(emptyList()); private set
    var bluetoothDevices by mutableStateOf<List<BluetoothDevice>>(emptyList()); private set
    var selectedUsb by mutableStateOf(prefs.getString("usb", "").orEmpty()); private set
    var selectedBluetooth by mutableStateOf(prefs.getString("bluetooth", "").orEmpty()); private set
    var busy by mutableStateOf(false); internal set

    private val receiver = object : BroadcastReceiver() {
        // Handling runs on the IO scope; the trailing let turns the Job into Unit to satisfy
        // onReceive's return type.
        override fun onReceive(c: Context, intent: Intent) = worker.launch {
            handleUsbIntent(intent)
        }.let {}
    }

    init {
        val filter = IntentFilter(usbPermissionAction).apply {
            addAction("${context.packageName}.PRINTER_USB_ATTACHED")
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        // From API 33 a runtime receiver must declare its export flag; NOT_EXPORTED keeps other
        // apps from sending these actions.
        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else @Suppress("UnspecifiedRegisterReceiverFlag") context.registerReceiver(receiver, filter)
        // Restores the saved printer as soon as the controller exists.
        worker.launch { recover() }
    }

    private suspend fun ticketState(checkout: String, value: String) {
        // commit() writes synchronously before observers are told to re-read.
        prefs.edit().putString("auto.$checkout", value).commit()
        withContext(Dispatchers.Main) { ticketRevision++ }
    }

    val hasLastTicket: Boolean get() = prefs.contains("lastTicket")

    // unregisterReceiver throws if the receiver is not registered, so a second dispose() is
    // absorbed.
    fun dispose() { runCatching { context.unregisterReceiver(receiver) }; worker.cancel() }

    // Refreshes device lists, then, unless transport is BLUETOOTH, lets usbRecoveryAction pick
    // among requesting permission, waiting, opening or reporting the saved USB printer missing.
    suspend fun recover() {
        refresh()
        if (!enabled) return
        if (transport != PrinterTransport.BLUETOOTH) {
            val device = chosenUsb()
            when (usbRecoveryAction(
                enabled,
                device != null,
                device != null && usb.hasPermission(device),
                permissionRequestedFor != null
            )) {
                // State and status changes for the permission request happen on the main thread.
                UsbRecoveryAction.REQUEST_PERMISSION -> withContext(Dispatchers.Main) { requestUsbPermission(device!!) }
                UsbRecoveryAction.WAIT_PERMISSION -> withContext(Dispatchers.Main) {
                    connectionState = PrinterConnectionState.PERMISSION_REQUIRED
                }.also { if (!status.contains("denied")) update("USB permission required: waiting for Android") }
                UsbRecoveryAction.OPEN -> connect()
                UsbRecoveryAction.NOT_DETECTED -> {
                    // Under AUTO a missing USB printer still lets connect() try the saved
                    // Bluetooth address.
                    if (transport == PrinterTransport.AUTO && selectedBluetooth.isNotBlank()) connect() else {
                        withContext(Dispatchers.Main) { connectionState = PrinterConnectionState.NOT_DETECTED }
                        update("Printer not detected: reconnect the saved USB printer")
                    }
                }
                UsbRecoveryAction.DISABLED -> Unit
            }
        } else connect()
    }

    suspend fun update(message: String) { withContext(Dispatchers.Main) { status = message } }

    // Disabling only clears the flag; re-enabling starts recovery in the background.
    fun changeEnabled(value: Boolean) {
        enabled = value
        prefs.edit().putBoolean("enabled", value).commit()
        if (value) worker.launch { recover() }
    }

    fun changeTransport(value: PrinterTransport) {
        transport = value
        prefs.edit().putString("transport", value.name).commit()
        status = "Not detected; connect to verify"
        connectionState = PrinterConnectionState.NOT_DETECTED
        // Clearing the pending request lets recovery ask for USB permission again under the new
        // transport.
        permissionRequestedFor = null
        if (enabled) worker.launch { recover() }
    }
    fun usbIdentity(device: UsbDevice) =
        "${device.vendorId}:${device.productId}:${if (usb.hasPermission(device)) runCatching { device.serialNumber }.getOrNull().orEmpty() else ""}"

    fun selectUsb(device: UsbDevice) {
        permissionRequestedFor = null
        connectionState = PrinterConnectionState.NOT_DETECTED
        selectedUsb = usbIdentity(device)
        prefs.edit().putString("usb", selectedUsb).commit()
        status = if (usb.hasPermission(device)) "Selected; connect to verify" else "Permission required"
    }

    fun selectBluetooth(device: BluetoothDevice) {
        try {
            // Reading the address can throw SecurityException without Bluetooth permission; the
            // earlier selection then stays saved.
            val address = device.address
            selectedBluetooth = address
            prefs.edit().putString("bluetooth", address).commit()
            status = "Selected; connect to verify"
        } catch(_: SecurityException) { status = "Bluetooth permission required; saved selection retained" }
    }

    // BLUETOOTH_CONNECT exists only from API 31, so older releases count as permitted.
    fun hasBluetoothPermission() = Build.VERSION.SDK_INT < 31 ||
        context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

    @SuppressLint("MissingPermission")
    suspend fun refresh() {
        val usbList = usb.deviceList.values.toList()
        // Without permission, or if the adapter query throws, the paired list is empty.
        val bondedList = if (hasBluetoothPermission()) try {
            context.getSystemService(BluetoothManager::class.java)?.adapter?.bondedDevices?.toList().orEmpty()
        } catch (_: SecurityException) { emptyList() } else emptyList()
        withContext(Dispatchers.Main) {
            usbDevices = usbList
            bluetoothDevices = bondedList
            // A READY printer or pending permission request keeps its more specific status
            // message.
            if (connectionState != PrinterConnectionState.READY && permissionRequestedFor == null) {
                status = "Detected ${usbList.size} USB, ${bondedList.size} paired Bluetooth devices; connect to verify"
            }
        }
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    fun requestUsbPermission(device: UsbDevice) {
        val selected = chosenUsb()
        // Devices are compared by deviceName against the saved selection, so only the selected
        // printer can be granted.
        if (selected?.deviceName != device.deviceName) {
            status = "Select this USB printer first"; return
        }
        // Already permitted devices go straight to a connect on the IO scope.
        if (usb.hasPermission(device)) { worker.launch { connect() }; return }
        // Avoids a second system prompt while one is pending for the same device.
        if (permissionRequestedFor == device.deviceName && status.contains("waiting for Android")) return
        permissionRequestedFor = device.deviceName
        connectionState = PrinterConnectionState.PERMISSION_REQUIRED
        // From API 31 the system adds the device and grant result as extras, which needs a mutable
        // PendingIntent.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
        try {
            usb.requestPermission(device, PendingIntent.getBroadcast(
                context, 0, Intent(context, UsbPrinterPermissionReceiver::class.java).setAction(usbPermissionAction), flags))
            status = "USB permission required: waiting for Android"
        } catch(_: Exception) {
            status = "USB permission required: request failed; retry in Operator Mode"
        }
    }

    // Diagnostic text; e.g. vendorId 1208 prints as "VID 1208 (0x4b8)".
    fun usbDetails(device: UsbDevice) = buildString {
        appendLine("${device.deviceName}\nVID ${device.vendorId} (0x${device.vendorId.toString(16)}) / PID ${device.productId} (0x${device.productId.toString(16)})")
        appendLine("Manufacturer: ${runCatching { device.manufacturerName }.getOrNull() ?: "unavailable"}")
        appendLine("Product: ${runCatching { device.productName }.getOrNull() ?: "unavailable"}")
        appendLine("Class ${device.deviceClass}; interfaces ${device.interfaceCount}; permission ${usb.hasPermission(device)}")
        for (i in 0 until device.interfaceCount) {
            val itf = device.getInterface(i)
            appendLine("Interface ${itf.id}: class ${itf.interfaceClass}, subclass ${itf.interfaceSubclass}, protocol ${itf.interfaceProtocol}")
            for (e in 0 until itf.endpointCount) {
                val ep = itf.getEndpoint(e)
                appendLine("  Endpoint ${ep.address}: ${if (ep.direction == UsbConstants.USB_DIR_OUT) "OUT" else "IN"}, type ${ep.type} (2=bulk), max packet ${ep.maxPacketSize}")
            }
        }
    }

    // Returns a device only when exactly one attached device matches the saved identity; none,
    // several or an unparsable selection give null.
    internal fun chosenUsb() = SavedUsbIdentity.parse(selectedUsb)?.let { saved ->
        usb.deviceList.values.filter { device ->
            val permission = usb.hasPermission(device)
            saved.matches(
                device.vendorId,
                device.productId,
                permission,
                if (permission) runCatching { device.serialNumber }.getOrNull() else null
            )
        }.singleOrNull()
    }

    // USB comes first, so under AUTO it is tried before Bluetooth; Bluetooth needs a saved address
    // and permission.
    internal fun candidates(): List<Pair<String, CustomerTicketPrinter>> {
        val result = mutableListOf<Pair<String, CustomerTicketPrinter>>()
        if (transport != PrinterTransport.BLUETOOTH) chosenUsb()?.let {
            result += "USB ${it.vendorId}:${it.productId}" to usbPrinterFactory(usb, it)
        }
        if (transport != PrinterTransport.USB && selectedBluetooth.isNotBlank() && hasBluetoothPermission())
            result += "Bluetooth $selectedBluetooth" to BluetoothTicketPrinter(context, selectedBluetooth)
        return result
    }

    // The returned printer is still open and the caller must close it; a failed candidate is
    // closed and its message kept. With no candidates the default message is thrown.
    private suspend fun open(): Pair<String, CustomerTicketPrinter> {
        var last = "Not detected: select a printer first"
        for ((name, printer) in candidates()) try {
            val result = printer.connect()
            withContext(Dispatchers.Main) { connectionState = PrinterConnectionState.READY }
            update(result)
            return name to printer
        } catch(e: Exception) {
            printer.close(); last = e.message ?: "Open failed"
        }
        throw IllegalStateException(last)
    }

    // Verifies that a printer opens, then releases it at once; failure marks NOT_AVAILABLE with
    // the error text.
    suspend fun connect() = withContext(Dispatchers.IO) { mutex.withLock {
        try {
            val (name, printer) = open()
            printer.close()
            update("Open/connect verified: $name (released; reopens for printing)")
        }
        catch(e: Exception) { withContext(Dispatchers.Main) { connectionState = PrinterConnectionState.NOT_AVAILABLE }; update(e.message ?: "Error opening printer") }
    } }

    // The lambda receives the candidate name, e.g. "USB 1208:514", to build bytes for that
    // printer. Open errors propagate to the caller.
    private suspend fun print(bytes: (String) -> ByteArray) {
        val (name, printer) = open()
        try {
            printer.write(bytes(name))
            // The cut command is sent unless "cut" is false; a failed cut does not fail the
            // ticket.
            if (prefs.getBoolean("cut", true)) runCatching { printer.write(TicketEscPos.cut) }
            update("Ticket sent ($name). Verify paper output physically.")
        } finally { printer.close() }
    }

    suspend fun test(device: String) = withContext(Dispatchers.IO) { mutex.withLock {
        withContext(Dispatchers.Main) { busy = true }
        // Any name not starting with "USB" is labelled Bluetooth.
        try { print { type -> TicketEscPos.test(device, if (type.startsWith("USB")) "USB" else "Bluetooth", type) } }
        catch(e: Exception) { update("Error: ${e.message}") }
        finally { withContext(Dispatchers.Main) { busy = false } }
    } }

    suspend fun reprint() = withContext(Dispatchers.IO) { mutex.withLock {
        withContext(Dispatchers.Main) { busy = true }
        try {
            val ticket = PickupTicket.parse(prefs.getString("lastTicket", null) ?: throw IllegalStateException("No pickup ticket saved"))
            // The reprint counter and time are committed before printing, so a failed attempt is
            // still counted.
            prefs.edit()
                .putInt("manualReprints", prefs.getInt("manualReprints", 0) + 1)
                .putLong("lastManualReprintAt", System.currentTimeMillis())
                .commit()
            print { TicketEscPos.pickup(ticket) }
        }
        catch(e: Exception) { update("Error: ${e.message}") }
        finally { withContext(Dispatchers.Main) { busy = false } }
    } }

    // Runs under the mutex so it never overlaps a connect, test or reprint.
    internal fun confirmedPayment(ticket: PickupTicket) {
        worker.launch {
            mutex.withLock {
                val markerKey = "auto.${ticket.checkout}"
                val claimed = try {
                    // The ledger decides from the stored state whether this ticket may proceed; a
                    // false result stops here with nothing printed.
                    PickupTicketLedger(prefs).claim(ticket, enabled)
                } catch (_: Exception) {
                    // The guard could not be stored, so the result is kept in memory only.
                    withContext(Dispatchers.Main) { ticketFailures[ticket.checkout] = "ERROR_OR_UNCERTAIN" }
                    update("Pickup ticket not sent: cannot persist print guard")
                    return@withLock
                }
                if (!claimed) return@withLock
                if (!enabled) {
                    // Disabled printing still bumps the revision so ticketResult readers re-read
                    // after the claim.
                    withContext(Dispatchers.Main) { ticketRevision++ }
                    return@withLock
                }
                // No usable printer is recorded as NOT_AVAILABLE without attempting to open
                // anything.
                if (candidates().isEmpty()) {
                    ticketState(ticket.checkout, "NOT_AVAILABLE")
                    return@withLock
                }
                try {
                    print { TicketEscPos.pickup(ticket) }
                    ticketState(ticket.checkout, "SENT")
                } catch(e: Exception) { ticketState(ticket.checkout, "ERROR_OR_UNCERTAIN"); update("Order paid. Pickup ticket error: ${e.message}. Reprint from Operator Mode.") }
            }
        }
    }

}
