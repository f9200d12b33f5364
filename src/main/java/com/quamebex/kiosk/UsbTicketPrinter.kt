/*
 * Drives a USB receipt printer through one bulk OUT endpoint. connect must succeed before write:
 * it checks permission, picks and claims an interface, then stores the connection, interface and
 * endpoint that write and close share. write streams the bytes in chunks, and close releases the
 * claim.
 */
package com.quamebex.kiosk

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager

internal class UsbTicketPrinter(private val manager: UsbManager, private val device: UsbDevice) : CustomerTicketPrinter {
    private var connection: UsbDeviceConnection? = null; private var iface: UsbInterface? = null; private var endpoint: UsbEndpoint? = null
    override suspend fun connect(): String {
        if (!manager.hasPermission(device)) error("USB permission required")
        val candidates = (0 until device.interfaceCount).map(device::getInterface).filter { it.interfaceClass in listOf(UsbConstants.USB_CLASS_PRINTER, UsbConstants.USB_CLASS_VENDOR_SPEC) }
        // Printer-class interfaces are tried before vendor-specific ones, and the first with a
        // bulk OUT endpoint is chosen.
        val selected = candidates.sortedBy { if (it.interfaceClass == UsbConstants.USB_CLASS_PRINTER) 0 else 1 }.firstOrNull { usbInterface -> (0 until usbInterface.endpointCount).any { usbInterface.getEndpoint(it).let { e -> e.type == UsbConstants.USB_ENDPOINT_XFER_BULK && e.direction == UsbConstants.USB_DIR_OUT } } } ?: error("No supported printer/vendor bulk OUT interface; serial/BLE adapters need a driver")
        // Passing true forces the claim away from any kernel driver; on failure the opened
        // connection is closed before throwing.
        val opened = manager.openDevice(device) ?: error("USB open failed"); if (!opened.claimInterface(selected, true)) { opened.close(); error("USB interface claim failed") }
        connection = opened
        iface = selected; endpoint = (0 until selected.endpointCount).map(selected::getEndpoint).first { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == UsbConstants.USB_DIR_OUT }
        return "Connected: USB interface ${selected.id}, OUT endpoint ${endpoint?.address}"
    }
    /**
     * Sends at most 1024 bytes per transfer with a 3000 ms timeout and advances by the count
     * actually sent, so 2500 bytes go as 1024, 1024 and 452; with no connection the result is -1
     * and an error.
     */
    override suspend fun write(bytes: ByteArray) { var offset = 0; while (offset < bytes.size) { val len = minOf(1024, bytes.size - offset); val result = connection?.bulkTransfer(endpoint, bytes, offset, len, 3000) ?: -1; if (result <= 0) error("USB write failed or timed out; ticket may be partial"); offset += result } }
    override fun close() { iface?.let { connection?.releaseInterface(it) }; connection?.close(); connection = null }
}
