/*
 * Reacts to USB broadcasts (permission results, attaches and detaches) by refreshing, recovering
 * or reporting printer status.
 */
package com.quamebex.kiosk

import com.bribetec.kiosk.PrinterConnectionState
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A permission result counts only for the device named in permissionRequestedFor; a grant
 * refreshes and then recovers. Attach or detach clears the pending request, and a detach sets
 * NOT_DETECTED on the main dispatcher once chosenUsb() finds nothing.
 */
internal suspend fun LocalPrinterController.handleUsbIntent(intent: Intent) { when (intent.action) { usbPermissionAction -> { val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE); if (device != null && device.deviceName == permissionRequestedFor) if (usb.hasPermission(device)) { refresh(); recover() } else update("USB permission required: access denied. Retry permission in Operator Mode.") }; UsbManager.ACTION_USB_DEVICE_ATTACHED, "${context.packageName}.PRINTER_USB_ATTACHED" -> { permissionRequestedFor = null; recover() }; UsbManager.ACTION_USB_DEVICE_DETACHED -> { permissionRequestedFor = null; refresh(); if (chosenUsb() == null) { withContext(Dispatchers.Main) { setConnectionState(PrinterConnectionState.NOT_DETECTED) }; update("Printer not detected") } } } }
