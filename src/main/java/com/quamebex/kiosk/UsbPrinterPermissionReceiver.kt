/*
 * Relays the system's USB permission result as a second broadcast addressed only to this app,
 * carrying the granted flag and the device.
 */
package com.quamebex.kiosk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Parcelable

class UsbPrinterPermissionReceiver : BroadcastReceiver() {
    @Suppress("DEPRECATION")
    override fun onReceive(context: Context, intent: Intent) {
        // The action is prefixed with the package name, and setPackage keeps delivery inside this
        // app.
        val forward = Intent(context.packageName + ".PRINTER_USB_PERMISSION")
            .setPackage(context.packageName)
            .putExtra(
                UsbManager.EXTRA_PERMISSION_GRANTED,
                intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
            )
            .putExtra(
                UsbManager.EXTRA_DEVICE,
                intent.getParcelableExtra<Parcelable>(UsbManager.EXTRA_DEVICE)
            )
        context.sendBroadcast(forward)
    }
}
