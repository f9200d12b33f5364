/*
 * Drives LocalPrinterController against Robolectric's USB and Bluetooth shadows and checks the
 * bytes it sends. It also tests the pure helpers for the recovery decision, the saved USB
 * identity, failure classification and ticket text. USB writes are captured by a shadow whose
 * bulkTransfer appends to one shared buffer, which is reset before each test. Bluetooth output is
 * read from the shadow socket's sink. Controller work posts to the paused main looper, so waitFor
 * idles the looper between checks, and onWorker runs suspend calls on IO while waitFor keeps the
 * looper moving.
 */
package com.bribetec.kiosk

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowUsbDeviceConnection

// The printers are Robolectric's USB and Bluetooth shadows; a test reads back the bytes the app sent.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PrinterTest.RecordingUsbConnection::class])
class PrinterTest {
    /**
     * The rule launches MainActivity, which hosts setContent in the first test and receives the
     * attach intent in the permission test.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val usb = app.getSystemService(UsbManager::class.java)!!
    /**
     * Every ticket checked here must begin with init and end with cut.
     */
    private val init = byteArrayOf(0x1B, 0x40)
    private val cut = byteArrayOf(0x1D, 0x56, 0x42, 0x00)

    @Implements(UsbDeviceConnection::class)
    class RecordingUsbConnection : ShadowUsbDeviceConnection() {
        @Implementation override fun bulkTransfer(endpoint: UsbEndpoint?, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
            sent.write(buffer, offset, length); return length
        }
        // sent is static and shared by all connections and tests, which is why clear resets it
        // before each test.
        companion object { val sent = ByteArrayOutputStream() }
    }

    companion object {
        /** A USB ticket printer (1208:3589, serial SN1) with one bulk OUT endpoint. */
        fun printer(): UsbDevice {
            // One interface holding a single endpoint at address 0x01, inside one configuration;
            // vendor 1208 and product 3589 are the ids the UI and status strings show.
            val itf = UsbInterface(0, 0, null, 7, 1, 2).apply { setEndpoints(arrayOf(UsbEndpoint(0x01, 2, 64, 0))) }
            val config = UsbConfiguration(1, null, 0, 0).apply { setInterfaces(arrayOf(itf)) }
            // The serial comes from the IUsbSerialReader stub given to build, which answers SN1
            // for any package.
            return UsbDevice.Builder("/dev/bus/usb/001/002", 1208, 3589, 0, 0, 0, "Maker", "Ticket", "1.0", arrayOf(config), "", false, false, false, false, false)
                .build(object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String?) = "SN1" })
        }
    }

    // Runs the controller's Main-dispatched work on the paused main looper until the condition holds.
    private fun waitFor(condition: () -> Boolean) {
        // Up to 500 rounds with a 10 ms sleep each, so roughly five seconds of waiting before it
        // fails; the sleep gives IO threads time to post their results to the looper.
        repeat(500) { shadowOf(Looper.getMainLooper()).idle(); if (condition()) return; Thread.sleep(10) }
        throw AssertionError("condition not reached")
    }
    /**
     * Runs block on IO while waitFor pumps the main looper; getCompleted returns the result or
     * rethrows the block's exception.
     */
    private fun <T> onWorker(block: suspend () -> T): T = CoroutineScope(Dispatchers.IO).async { block() }.let { job ->
        waitFor { job.isCompleted }; job.getCompleted()
    }
    /**
     * A new controller is used only once its status reports detection, so tests never act before
     * the first scan.
     */
    private fun idleController() = LocalPrinterController(app).also { c -> waitFor { c.status.startsWith("Detected") } }
    /**
     * Tries every start index; if part is longer than the array the range is empty and the result
     * is false, and an empty part matches at index 0.
     */
    private fun ByteArray.has(part: ByteArray) = (0..size - part.size).any { i -> part.indices.all { this[i + it] == part[it] } }

    @Before fun clear() { RecordingUsbConnection.sent.reset() }

    // Tall enough that the whole section is on screen for the clicks.
    @Config(qualifiers = "w480dp-h1600dp")
    @Test fun operatorSelectsUsbPrinterAndTestPrintsFromPrinterSection() {
        // The device is added with permission already granted, so selecting and printing need no
        // prompt.
        shadowOf(usb).addOrUpdateUsbDevice(printer(), true)
        val controller = idleController()
        compose.activity.setContent { LocalPrinterSection(controller, "Kiosk 1") }
        compose.onNodeWithText("Select USB").performClick()
        // Substring match, because the serial follows the vendor and product ids in the label.
        compose.onNodeWithText("Selected USB: 1208:3589:", substring = true).assertExists()
        compose.onNodeWithText("Test print").performClick()
        waitFor { controller.status.startsWith("Ticket sent (USB 1208:3589)") }
        val bytes = RecordingUsbConnection.sent.toByteArray()
        // The device line uses the name passed to LocalPrinterSection, "Kiosk 1".
        assertTrue(bytes.copyOf(2).contentEquals(init) && bytes.has("PRINTER TEST\n".toByteArray()) && bytes.has("Device: Kiosk 1\n".toByteArray()))
        assertTrue(bytes.copyOfRange(bytes.size - 4, bytes.size).contentEquals(cut))
        controller.dispose()
    }

    @Test fun reprintSendsLastPickupTicketOverBluetooth() {
        // The BLUETOOTH_CONNECT grant lets the controller read the bonded device set up below and
        // connect to it.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setBondedDevices(setOf(device))
        // The stored last ticket is what reprint sends, which is why its code "A-17" must appear
        // in the output.
        app.getSharedPreferences("customer_ticket_printer", 0).edit()
            .putString("lastTicket", PickupTicket("chk-1", "A-17", "Kiosk 1", 0).json()).commit()
        val controller = idleController()
        controller.changeTransport(PrinterTransport.BLUETOOTH)
        controller.selectBluetooth(device)
        onWorker { controller.reprint() }
        assertEquals("Ticket sent (Bluetooth 00:11:22:33:44:55). Verify paper output physically.", controller.status)
        val sink = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).outputStreamSink
        val bytes = ByteArray(sink.available()).also { sink.read(it) }
        assertTrue(bytes.copyOf(2).contentEquals(init) && bytes.has("A-17".toByteArray()) && bytes.copyOfRange(bytes.size - 4, bytes.size).contentEquals(cut))
        controller.dispose()
    }

    /**
     * Walks one device through the states: no permission, then a denial, then a grant and
     * re-attach to READY, then a detach back to NOT_DETECTED.
     */
    @Test fun usbPermissionDeniedThenAttachAndDetach() {
        val device = printer()
        // Added without permission, so enabling the printer stops at PERMISSION_REQUIRED.
        shadowOf(usb).addOrUpdateUsbDevice(device, false)
        val controller = idleController()
        controller.selectUsb(device)
        controller.changeEnabled(true)
        waitFor { controller.connectionState == PrinterConnectionState.PERMISSION_REQUIRED }
        // The system's answer reaches the controller through UsbPrinterPermissionReceiver.
        UsbPrinterPermissionReceiver().onReceive(app, Intent().putExtra(UsbManager.EXTRA_DEVICE, device))
        // The intent carries the device but no grant extra, and the controller is expected to
        // report access denied.
        waitFor { controller.status.contains("access denied") }
        // Granted and re-attached: MainActivity hands the attach intent on and the printer opens.
        shadowOf(usb).addOrUpdateUsbDevice(device, true)
        // The attach intent carries no device, so reaching READY depends on the controller finding
        // the device through UsbManager, which now grants permission.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
        waitFor { controller.connectionState == PrinterConnectionState.READY }
        shadowOf(usb).removeUsbDevice(device)
        // The device leaves the shadow manager first, so any rescan caused by the broadcast no
        // longer finds it.
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED))
        waitFor { controller.connectionState == PrinterConnectionState.NOT_DETECTED && controller.status == "Printer not detected" }
        controller.dispose()
    }

    @Test fun usbRecoveryActionBranches() {
        // Traced in order: with the first flag false the result is DISABLED whatever follows; with
        // the second false it is NOT_DETECTED; the third flag true gives OPEN; if it is false, the
        // fourth decides between WAIT_PERMISSION (true) and REQUEST_PERMISSION (false).
        assertEquals(UsbRecoveryAction.DISABLED, usbRecoveryAction(false, true, true, true))
        assertEquals(UsbRecoveryAction.NOT_DETECTED, usbRecoveryAction(true, false, true, true))
        assertEquals(UsbRecoveryAction.OPEN, usbRecoveryAction(true, true, true, true))
        assertEquals(UsbRecoveryAction.WAIT_PERMISSION, usbRecoveryAction(true, true, false, true))
        assertEquals(UsbRecoveryAction.REQUEST_PERMISSION, usbRecoveryAction(true, true, false, false))
    }

    @Test fun savedUsbIdentityParsesAndMatchesSerialOnlyWithPermission() {
        // Everything after the second colon is the serial, so "A:B" is kept whole; a non-numeric
        // id or a missing serial field gives null, while a trailing empty field parses.
        val saved = SavedUsbIdentity.parse("1208:3589:A:B")!!
        assertEquals("A:B", saved.serial)
        assertEquals(null, SavedUsbIdentity.parse("x:3589:A"))
        assertEquals(null, SavedUsbIdentity.parse("1208:3589"))
        // Without permission the serial is null and only the ids are compared; with permission the
        // serial must match, unless the saved serial is empty, which matches any serial.
        assertTrue(saved.matches(1208, 3589, false, null))
        assertTrue(saved.matches(1208, 3589, true, "A:B"))
        assertTrue(!saved.matches(1208, 3589, true, "C") && !saved.matches(1208, 1, false, null))
        assertTrue(SavedUsbIdentity.parse("1208:3589:")!!.matches(1208, 3589, true, "C"))
    }

    @Test fun connectFailureClassification() {
        val controller = idleController()
        // Outcomes follow the message: the permission message gives PERMISSION_REQUIRED, "USB open
        // failed" gives NOT_DETECTED, and a message-less failure after an attached device is
        // selected gives OPEN_FAILED.
        controller.classifyConnectFailure(IllegalStateException("USB permission required"))
        assertEquals(PrinterConnectionState.PERMISSION_REQUIRED, controller.connectionState)
        controller.classifyConnectFailure(IllegalStateException("USB open failed"))
        assertEquals(PrinterConnectionState.NOT_DETECTED, controller.connectionState)
        val device = printer()
        shadowOf(usb).addOrUpdateUsbDevice(device, true)
        controller.selectUsb(device)
        controller.classifyConnectFailure(IllegalStateException())
        assertEquals(PrinterConnectionState.OPEN_FAILED, controller.connectionState)
        controller.dispose()
    }

    @Test fun ticketTextIsSanitizedAndCapped() {
        // The code field is "A", ESC, "7", a newline and 90 nines, 94 characters in all; the
        // expected output has each control byte as a space and the line cut to 80 characters ("A 7
        // " plus 76 nines). The non-ASCII é in the device name also becomes a space.
        val bytes = TicketEscPos.pickup(PickupTicket("c", "A\u001B7\n" + "9".repeat(90), "Kiosk\u00e9", 0))
        val text = String(bytes, Charsets.US_ASCII)
        assertTrue(text.contains("A 7 " + "9".repeat(76) + "\n") && text.contains("Kiosk \n"))
    }
}
