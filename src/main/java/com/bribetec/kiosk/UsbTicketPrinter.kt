/*
 * Sends raw printer bytes to a USB device over a bulk OUT endpoint. connect must succeed before
 * write: it checks permission, picks an interface, opens and claims it, and stores the connection
 * and endpoint that write uses. write splits data into transfers and stops at the first failed
 * one. close releases the claimed interface and closes the connection.
 */
package com.bribetec.kiosk

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager

internal class UsbTicketPrinter(private val manager: UsbManager, private val device: UsbDevice) : CustomerTicketPrinter {
  private var iface: UsbInterface? = null
  private var endpoint: UsbEndpoint? = null
  private var connection: UsbDeviceConnection? = null
  override suspend fun connect(): String {
    if (!manager.hasPermission(device)) throw IllegalStateException("USB permission required")
    // Printer-class interfaces are preferred over vendor-specific ones
    val found = (0 until device.interfaceCount).map { device.getInterface(it) }
      .filter { it.interfaceClass == UsbConstants.USB_CLASS_PRINTER || it.interfaceClass == UsbConstants.USB_CLASS_VENDOR_SPEC }
      .sortedBy { if (it.interfaceClass == UsbConstants.USB_CLASS_PRINTER) 0 else 1 }
      .firstOrNull { candidate -> (0 until candidate.endpointCount).any { candidate.getEndpoint(it).let { ep -> ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.direction == UsbConstants.USB_DIR_OUT } } }
      ?: throw IllegalStateException("No supported printer/vendor bulk OUT interface; serial/BLE adapters need a driver")
    // Forced claim detaches any kernel driver; if the claim fails, the opened connection is closed
    // before throwing so it is not left open.
    connection = manager.openDevice(device)?.also { opened -> if (!opened.claimInterface(found, true)) { opened.close(); throw IllegalStateException("USB interface claim failed") } }
      ?: throw IllegalStateException("USB open failed")
    iface = found
    // first cannot fail here because the chosen interface was already checked for a bulk OUT
    // endpoint.
    endpoint = (0 until found.endpointCount).map { found.getEndpoint(it) }.first { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == UsbConstants.USB_DIR_OUT }
    return "Connected: USB interface ${found.id}, OUT endpoint ${endpoint!!.address}"
  }
  // Sends the data in chunks of at most 1024 bytes
  override suspend fun write(bytes: ByteArray) { var offset = 0; while (offset < bytes.size) {
    val chunk = minOf(1024, bytes.size - offset)
    // Without a connection (before connect or after close) this yields -1 and throws; each chunk
    // has a 3000 ms timeout.
    val sent = connection?.bulkTransfer(endpoint, bytes, offset, chunk, 3000) ?: -1
    if (sent <= 0) throw IllegalStateException("USB write failed or timed out; ticket may be partial")
    // Advances by bytes actually sent, so a short transfer resends the rest; 2500 bytes go as
    // 1024, 1024, 452.
    offset += sent
  } }
  override fun close() { iface?.let { connection?.releaseInterface(it) }; connection?.close(); connection = null }
}
