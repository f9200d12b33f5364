/*
 * Connects to a paired Bluetooth Classic device by address over an RFCOMM socket, then sends raw
 * byte arrays to it and can release it. connect() must succeed before write(), because write()
 * reads the socket that connect() stores. Both blocking steps run beside a 10-second watchdog
 * coroutine that closes the socket, which ends a hung connect or write with an exception. close()
 * discards the stored socket, so later writes fail until connect() runs again.
 */
package com.bribetec.kiosk

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BluetoothTicketPrinter(
    private val context: Context,
    private val address: String
) : CustomerTicketPrinter {
    private var socket: BluetoothSocket? = null

    @SuppressLint("MissingPermission")
    override suspend fun connect(): String = try {
            val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
                ?: throw IllegalStateException("Bluetooth unavailable")
            // Only bonded devices are searched, and the first exact address match wins.
            val device = adapter.bondedDevices.firstOrNull { it.address == address }
                ?: throw IllegalStateException("Selected Bluetooth printer is not paired; pair in Android settings")
            val candidate = device.createRfcommSocketToServiceRecord(SPP_UUID)
            // Stored before connecting so close() in the SecurityException handler can release it.
            socket = candidate
            coroutineScope {
                // Closes the socket if connecting hangs too long
                val watchdog = launch(Dispatchers.IO) {
                    delay(10_000)
                    runCatching { candidate.close() }
                }
                try {
                    candidate.connect()
                } finally {
                    // coroutineScope waits for its children, so without this cancel every call
                    // would take 10 seconds and then close a working socket.
                    watchdog.cancel()
                }
            }
            "Connected: Bluetooth Classic SPP"
        } catch (_: SecurityException) {
            close()
            throw IOException("BLUETOOTH_PERMISSION_REQUIRED")
        }

    override suspend fun write(bytes: ByteArray) {
        val candidate = socket ?: throw IllegalStateException("Bluetooth not connected")
        coroutineScope {
            // Closes the socket if writing hangs too long
            val watchdog = launch(Dispatchers.IO) {
                delay(10_000)
                runCatching { candidate.close() }
            }
            try {
                candidate.outputStream.write(bytes)
                candidate.outputStream.flush()
            } finally {
                watchdog.cancel()
            }
        }
    }

    override fun close() {
        // Close errors are ignored so close() never throws.
        runCatching { socket?.close() }
        socket = null
    }

    private companion object {
        /**
         * Standard Serial Port Profile service UUID.
         */
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
