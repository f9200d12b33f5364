/*
 * Reacts to USB broadcasts for the printer controller. These are a permission result for the
 * device last asked about, an attach (from the system or the app's own relayed action), or a
 * detach. Attach and detach both clear the pending permission request. A detach reports not
 * detected only if, after a refresh, no USB device is chosen.
 */
package com.bribetec.kiosk

import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun LocalPrinterController.handleUsbIntent(
    intent: Intent
) {
    when (intent.action) {
        // Result of the permission request for the device we asked about
        usbPermissionAction -> {
            @Suppress("DEPRECATION")
            val device: UsbDevice? =
                intent.getParcelableExtra(
                    UsbManager.EXTRA_DEVICE
                )
            // A missing device, or a result for any other device than the one asked about, is
            // ignored.
            if (device != null &&
                device.deviceName == permissionRequestedFor
            ) {
                if (usb.hasPermission(device)) {
                    refresh()
                    recover()
                } else update(
                    "USB permission required: access denied. Retry permission in Operator Mode."
                )
            }
        }
        UsbManager.ACTION_USB_DEVICE_ATTACHED,
        context.packageName +
            ".PRINTER_USB_ATTACHED" -> {
            // A new attach makes any earlier permission request irrelevant, so recovery starts
            // fresh.
            permissionRequestedFor = null
            recover()
        }
        UsbManager.ACTION_USB_DEVICE_DETACHED -> {
            permissionRequestedFor = null
            refresh()
            // Another USB device may still be chosen after the detach, in which case the state is
            // left alone.
            if (chosenUsb() == null) {
                // connectionState is written on the main dispatcher; the status update follows
                // afterwards.
                withContext(Dispatchers.Main) {
                    connectionState = (
                        PrinterConnectionState.NOT_DETECTED
                    )
                }
                update("Printer not detected")
            }
        }
    }
}
