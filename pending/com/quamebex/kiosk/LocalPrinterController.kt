/*
 * Drives a kiosk's customer ticket printer over USB or Bluetooth, keeping its settings in
 * SharedPreferences and exposing them as Compose state for the UI. A broadcast receiver and
 * startup both call recover(), which refreshes the device lists and then asks for USB permission,
 * waits, or calls connect(). connect, test, reprint and payment-triggered printing run on an IO
 * worker under one Mutex, and each opens the first candidate printer that connects and closes it
 * when done. Compose state written from background work is switched to the Main dispatcher first.
 */
package com.quamebex.kiosk

import com.bribetec.kiosk.PrinterConnectionState
import com.bribetec.kiosk.PrinterTransport
import com.bribetec.kiosk.UsbRecoveryAction
import com.bribetec.kiosk.usbRecoveryAction
import android.app.PendingIntent
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * usbPrinterFactory only decides how USB candidates are built; Bluetooth candidates are always
 * BluetoothTicketPrinter.
 */
class LocalPrinterController(
    private val context: Context,
    private val usbPrinterFactory: (UsbManager, UsbDevice) -> CustomerTicketPrinter = { usb, device ->
        UsbTicketPrinter(usb, device)
    },
) {
    private val prefs = context.getSharedPreferences("customer_ticket_printer", Context.MODE_PRIVATE)
    private val usb = context.getSystemService(UsbManager::class.java)
    // The same string is used by the receiver's filter in init and by the PendingIntent built in
    // requestUsbPermission.
    private val usbPermissionAction = "${context.packageName}.PRINTER_USB_PERMISSION"
    // SupervisorJob keeps one failed recover or print coroutine from cancelling the others; IO
    // suits the blocking device calls and prefs commits.
    private val worker = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Serializes connect, test, reprint and confirmedPayment so only one printer handle is open at
    // a time. Kotlin's Mutex is not reentrant, so code holding it must call open or print, never
    // connect.
    private val mutex = Mutex()
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            // Every received action (permission result, attach, detach) simply reruns recover; the
            // intent's contents are ignored.
            worker.launch { recover() }
        }
    }
    var enabled by mutableStateOf(prefs.getBoolean("enabled", false)); private set
    // A stored name that is not a valid enum constant makes valueOf throw, and the runCatching
    // falls back to AUTO.
    var transport by mutableStateOf(
        runCatching { PrinterTransport.valueOf(prefs.getString("transport", PrinterTransport.AUTO.name)!!) }
            .getOrDefault(PrinterTransport.AUTO),
    ); private set
    var usbDevices by mutableStateOf(emptyList<UsbDevice>()); private set
    var bluetoothDevices by mutableStateOf(emptyList<BluetoothDevice>()); private set
    // Holds the string built by usbIdentity; an empty value means no USB printer is selected.
    var selectedUsb by mutableStateOf(prefs.getString("usb", "").orEmpty()); private set
    var selectedBluetooth by mutableStateOf(prefs.getString("bluetooth", "").orEmpty()); private set
    var status by mutableStateOf("Not detected"); private set
    var connectionState by mutableStateOf(PrinterConnectionState.NOT_DETECTED); private set
    // deviceName of the device with an outstanding permission request. While it is non-null,
    // refresh leaves status alone. It is plain state, not Compose state, and is cleared by
    // selectUsb and changeTransport.
    internal var permissionRequestedFor: String? = null
    var busy by mutableStateOf(false); internal set
    // Bumped after every ticket result change so that Compose readers of ticketResult recompose,
    // because SharedPreferences changes are not observable as state.
    private var ticketRevision by mutableIntStateOf(0)
    // In-memory results that take precedence over the persisted "auto.<checkout>" values; they are
    // lost on restart.
    private val ticketFailures = mutableStateMapOf<String, String>()
    val hasLastTicket get() = prefs.contains("lastTicket")
    // Reading ticketRevision registers the Compose dependency. A blank checkout gives "";
    // otherwise the in-memory failure wins, then the stored state, then "".
    fun ticketResult(checkout: String) = ticketRevision.let {
        if (checkout.isBlank()) "" else ticketFailures[checkout] ?: prefs.getString("auto.$checkout", "").orEmpty()
    }
    private suspend fun ticketState(checkout: String, value: String) {
        // commit writes synchronously on the caller's IO thread before the revision bump, so the
        // recomposition reads the new value.
        prefs.edit().putString("auto.$checkout", value).commit()
        withContext(Dispatchers.Main) { ticketRevision++ }
    }
    init {
        val f = IntentFilter(usbPermissionAction)
        f.addAction("${context.packageName}.PRINTER_USB_ATTACHED")
        f.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        f.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        // From API 33, receivers for non-system broadcasts need an export flag; NOT_EXPORTED
        // limits delivery to this app and the system.
        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(receiver, f, Context.RECEIVER_NOT_EXPORTED)
        else context.registerReceiver(receiver, f)
        // Lets a saved printer that is already attached reconnect at startup.
        worker.launch { recover() }
    }

    fun dispose() {
        // runCatching absorbs the exception thrown when the receiver is already unregistered;
        // cancelling the worker drops pending recover and print jobs.
        runCatching { context.unregisterReceiver(receiver) }
        worker.cancel()
    }

    /**
     * Refreshes the device lists, then reconnects the saved printer or asks Android for USB permission.
     */
    suspend fun recover() {
        // Refresh first so chosenUsb and the lists reflect the devices attached right now.
        refresh()
        if (!enabled) return
        // The Bluetooth transport skips the USB permission steps entirely.
        if (transport == PrinterTransport.BLUETOOTH) {
            connect()
            return
        }
        val selected = chosenUsb()
        val recoveryAction = usbRecoveryAction(
            enabled,
            selected != null,
            selected?.let(usb::hasPermission) == true,
            permissionRequestedFor != null,
        )
        when (recoveryAction) {
            // Main, because requestUsbPermission writes Compose state and status directly.
            UsbRecoveryAction.REQUEST_PERMISSION -> withContext(Dispatchers.Main) {
                requestUsbPermission(selected!!)
            }
            UsbRecoveryAction.WAIT_PERMISSION -> {
                withContext(Dispatchers.Main) {
                    connectionState = PrinterConnectionState.PERMISSION_REQUIRED
                }
                // A status containing "denied" is left in place rather than replaced by the
                // waiting message.
                if (!status.contains("denied")) {
                    update("USB permission required: waiting for Android")
                }
            }
            UsbRecoveryAction.OPEN -> connect()
            // With AUTO, a missing USB printer falls back to the saved Bluetooth address when
            // there is one.
            UsbRecoveryAction.NOT_DETECTED -> if (transport == PrinterTransport.AUTO && selectedBluetooth.isNotBlank()) {
                connect()
            } else {
                withContext(Dispatchers.Main) { connectionState = PrinterConnectionState.NOT_DETECTED }
                update("Printer not detected: reconnect the saved USB printer")
            }
            UsbRecoveryAction.DISABLED -> Unit
        }
    }

    suspend fun update(text: String) = withContext(Dispatchers.Main) { status = text }

    // Disabling closes nothing; it only makes recover return early and confirmedPayment skip
    // printing.
    fun changeEnabled(value: Boolean) {
        enabled = value
        // Persist synchronously.
        prefs.edit().putBoolean("enabled", value).commit()
        if (value) worker.launch { recover() }
    }

    fun changeTransport(value: PrinterTransport) {
        transport = value
        prefs.edit().putString("transport", value.name).commit()
        status = "Not detected; connect to verify"
        connectionState = PrinterConnectionState.NOT_DETECTED
        // Clears the permission tracking so a request pending for the old transport does not hold
        // up the new one.
        permissionRequestedFor = null
        if (enabled) worker.launch { recover() }
    }

    // For example, vendor 1208 and product 514 give "1208:514:" without permission and
    // "1208:514:A1" once permission exists and the serial reads "A1". The serial is read only with
    // permission because the platform can refuse it otherwise, so one device's identity changes
    // after permission is granted.
    fun usbIdentity(d: UsbDevice) = d.vendorId.toString() + ":" + d.productId.toString() + ":" +
        (if (usb.hasPermission(d)) runCatching { d.serialNumber }.getOrNull().orEmpty() else "")

    fun selectUsb(d: UsbDevice) {
        // Clearing the request marker allows a fresh permission request for the new device.
        permissionRequestedFor = null
        connectionState = PrinterConnectionState.NOT_DETECTED
        selectedUsb = usbIdentity(d)
        prefs.edit().putString("usb", selectedUsb).commit()
        status = if (usb.hasPermission(d)) "Selected; connect to verify" else "Permission required"
    }

    fun selectBluetooth(d: BluetoothDevice) {
        selectedBluetooth = d.address
        prefs.edit().putString("bluetooth", selectedBluetooth).commit()
        status = "Selected; connect to verify"
    }

    // The BLUETOOTH_CONNECT runtime permission exists only from API 31, so earlier versions count
    // as granted.
    fun hasBluetoothPermission() = Build.VERSION.SDK_INT < 31 ||
        context.checkSelfPermission("android.permission.BLUETOOTH_CONNECT") ==
        android.content.pm.PackageManager.PERMISSION_GRANTED

    // Reads both lists off the main thread and publishes them together on Main. A missing adapter
    // or a refused bondedDevices call yields an empty list. status is overwritten only while the
    // printer is not READY and no permission request is pending, so those messages survive a
    // refresh.
    suspend fun refresh() {
        val usbDevices = usb.deviceList.values.toList()
        val paired = if (hasBluetoothPermission()) runCatching {
            context.getSystemService(BluetoothManager::class.java).adapter.bondedDevices.toList()
        }.getOrDefault(emptyList()) else emptyList()
        withContext(Dispatchers.Main) {
            this@LocalPrinterController.usbDevices = usbDevices
            bluetoothDevices = paired
            if (connectionState != PrinterConnectionState.READY && permissionRequestedFor == null) {
                status =
                    "Detected ${usbDevices.size} USB, ${paired.size} paired Bluetooth devices; connect to verify"
            }
        }
    }

    // Must run on Main because it writes Compose state. The device must be the chosen one,
    // compared by deviceName; if permission already exists, it connects instead.
    fun requestUsbPermission(d: UsbDevice) {
        if (chosenUsb()?.deviceName != d.deviceName) {
            status = "Select this USB printer first"
            return
        }
        if (usb.hasPermission(d)) {
            worker.launch { connect() }
            return
        }
        // Prevents stacking another system dialog while one request for this device is still
        // pending.
        if (permissionRequestedFor == d.deviceName && status.contains("waiting for Android")) return
        permissionRequestedFor = d.deviceName
        connectionState = PrinterConnectionState.PERMISSION_REQUIRED
        // From API 31 the flag must be explicit. MUTABLE lets the system add the device and grant
        // extras to the broadcast.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
        try {
            usb.requestPermission(d, PendingIntent.getBroadcast(
                context, 0, Intent(context, UsbPrinterPermissionReceiver::class.java).setAction(usbPermissionAction), flags
            ))
            status = "USB permission required: waiting for Android"
        } catch (_: Exception) {
            status = "USB permission required: request failed; retry in Operator Mode"
        }
    }

    /** Describes the device, its interfaces and endpoints without opening it. */
    fun usbDetails(d: UsbDevice) = buildString {
        append(d.deviceName)
        append("\nVID ").append(d.vendorId).append(" (0x").append(d.vendorId.toString(16)).append(") / PID ")
            .append(d.productId).append(" (0x").append(d.productId.toString(16)).append(")\n")
        // Names can throw or be null without permission, and both cases print "unavailable".
        append("Manufacturer: ").append(runCatching { d.manufacturerName }.getOrNull() ?: "unavailable")
            .append("\nProduct: ").append(runCatching { d.productName }.getOrNull() ?: "unavailable")
            .append("\nClass ").append(d.deviceClass).append("; interfaces ").append(d.interfaceCount)
            .append("; permission ").append(usb.hasPermission(d)).append('\n')
        repeat(d.interfaceCount) { index ->
            val interfaceInfo = d.getInterface(index)
            append("Interface ").append(interfaceInfo.id).append(": class ")
                .append(interfaceInfo.interfaceClass).append(", subclass ")
                .append(interfaceInfo.interfaceSubclass).append(", protocol ")
                .append(interfaceInfo.interfaceProtocol).append('\n')
            repeat(interfaceInfo.endpointCount) { endpointIndex ->
                val endpoint = interfaceInfo.getEndpoint(endpointIndex)
                append("  Endpoint ").append(endpoint.address)
                    .append(": ").append(if (endpoint.direction == UsbConstants.USB_DIR_OUT) "OUT" else "IN")
                    .append(", type ").append(endpoint.type).append(" (2=bulk), max packet ")
                    .append(endpoint.maxPacketSize).append('\n')
            }
        }
    }

    private fun chosenUsb(): UsbDevice? {
        // Only an attached device that is the single match for the saved identity counts.
        val selected = SavedUsbIdentity.parse(selectedUsb) ?: return null
        // Zero or several matches give null, as does a saved string that SavedUsbIdentity.parse
        // rejects. The serial is passed only when permission allows reading it.
        return usb.deviceList.values.filter { device ->
            val hasPermission = usb.hasPermission(device)
            val serial = if (hasPermission) runCatching { device.serialNumber }.getOrNull() else null
            selected.matches(
                vendorId = device.vendorId,
                productId = device.productId,
                hasSerialPermission = hasPermission,
                serialNumber = serial,
            )
        }.singleOrNull()
    }

    // USB comes first, so with AUTO and both printers saved, open tries USB and then Bluetooth.
    // USB is dropped when chosenUsb is null, and Bluetooth when no address is saved or the
    // permission is missing.
    private fun candidates(): List<Pair<String, CustomerTicketPrinter>> = buildList {
        if (transport != PrinterTransport.BLUETOOTH) chosenUsb()?.let {
            add("USB ${it.vendorId}:${it.productId}" to usbPrinterFactory(usb, it))
        }
        if (transport != PrinterTransport.USB && selectedBluetooth.isNotBlank() && hasBluetoothPermission())
            add("Bluetooth $selectedBluetooth" to BluetoothTicketPrinter(context, selectedBluetooth))
    }
    // The first candidate whose connect succeeds is returned still open, and the caller must close
    // it. Each failure closes its printer and keeps its message. If every candidate fails, the
    // last message is thrown; with no candidates, the message is "Not detected: select a printer
    // first".
    private suspend fun open(): Pair<String, CustomerTicketPrinter> {
        var last = "Not detected: select a printer first"
        candidates().forEach { (name, printer) ->
            try {
                val message = printer.connect()
                withContext(Dispatchers.Main) { connectionState = PrinterConnectionState.READY }
                update(message)
                return name to printer
            }
            catch (e: Exception) { printer.close(); last = e.message ?: "Open failed" }
        }
        throw IllegalStateException(last)
    }

    // Only verifies that the printer opens and releases it at once; holding the mutex keeps this
    // from interleaving with a print.
    suspend fun connect() = withContext(Dispatchers.IO) { mutex.withLock {
        try {
            val (name, printer) = open()
            printer.close()
            update("Open/connect verified: $name (released; reopens for printing)")
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { connectionState = PrinterConnectionState.NOT_DETECTED }
            update(e.message ?: "Error opening printer")
        }
    } }

    // Does not lock; every caller already holds the mutex. bytes receives the candidate name so
    // the ticket can mention the transport. The finally closes the printer even when a write
    // throws.
    private suspend fun print(bytes: (String) -> ByteArray) {
        val (name, printer) = open()
        try {
            printer.write(bytes(name))
            // Cutting is on unless the "cut" preference is stored as false.
            if (prefs.getBoolean("cut", true)) {
                // A failed cut command is ignored.
                runCatching { printer.write(TicketEscPos.cut) }
            }
            update("Ticket sent ($name). Verify paper output physically.")
        } finally { printer.close() }
    }

    suspend fun test(device: String) = withContext(Dispatchers.IO) { mutex.withLock {
        withContext(Dispatchers.Main) { busy = true }
        try {
            // The kind comes from the name prefix: "USB 1208:514" gives "USB", and any other name
            // gives "Bluetooth".
            try { print { TicketEscPos.test(device, if (it.startsWith("USB")) "USB" else "Bluetooth", it) } }
            catch (e: Exception) { update("Error: ${e.message}") }
        } finally { withContext(Dispatchers.Main) { busy = false } }
    } }

    suspend fun reprint() = withContext(Dispatchers.IO) { mutex.withLock {
        withContext(Dispatchers.Main) { busy = true }
        try {
            // With nothing saved, error throws, and the catch sets status to "Error: No pickup
            // ticket saved".
            val raw = prefs.getString("lastTicket", null) ?: error("No pickup ticket saved")
            val ticket = PickupTicket.parse(raw)
            // Count the attempt before sending.
            prefs.edit()
                .putInt("manualReprints", prefs.getInt("manualReprints", 0) + 1)
                .putLong("lastManualReprintAt", System.currentTimeMillis())
                .commit()
            print { TicketEscPos.pickup(ticket) }
        } catch (e: Exception) { update("Error: ${e.message}") }
        finally { withContext(Dispatchers.Main) { busy = false } }
    } }

    // Returns at once and does its work on the worker under the mutex, so payments are printed one
    // at a time and in turn with tests and reprints.
    fun confirmedPayment(ticket: PickupTicket) {
        worker.launch { mutex.withLock {
            val fresh = try {
                PickupTicketLedger(prefs).claim(ticket, enabled)
            } catch (_: Exception) {
                withContext(Dispatchers.Main) {
                    ticketFailures[ticket.checkout] = "ERROR_OR_UNCERTAIN"
                    ticketRevision++
                }
                update("Pickup ticket not sent: cannot persist print guard")
                return@withLock
            }
            // A false result from claim stops here with no state change and no print.
            if (!fresh) return@withLock
            if (!enabled) {
                // The bump makes UI readers reread whatever claim may have stored while printing
                // is off.
                withContext(Dispatchers.Main) { ticketRevision++ }
                return@withLock
            }
            // With no candidate, the result is recorded as NOT_AVAILABLE and no print is
            // attempted.
            if (candidates().isEmpty()) {
                ticketState(ticket.checkout, "NOT_AVAILABLE")
                return@withLock
            }
            try {
                print { TicketEscPos.pickup(ticket) }
                ticketState(ticket.checkout, "SENT")
            } catch (e: Exception) {
                // Recorded as uncertain because the failure may come after some bytes already
                // reached the printer.
                ticketState(ticket.checkout, "ERROR_OR_UNCERTAIN")
                update("Order paid. Pickup ticket error: ${e.message}. Reprint from Operator Mode.")
            }
        } }
    }
}
