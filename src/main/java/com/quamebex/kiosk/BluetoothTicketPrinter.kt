/*
 * Sends raw bytes to a paired Bluetooth Classic printer over an RFCOMM serial socket. connect must
 * run first: it finds the bonded device, opens the socket and stores it for write to reuse. Both
 * calls run a 10-second watchdog that closes the socket if the blocking call stalls.
 */
package com.quamebex.kiosk

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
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
    override suspend fun connect(): String {
        val bluetooth = context.getSystemService(BluetoothManager::class.java)?.adapter
            ?: throw IllegalStateException("Bluetooth unavailable")
        // Only already-bonded devices are searched, by exact address match; no discovery is done.
        val device = bluetooth.bondedDevices.firstOrNull { it.address == address }
            ?: throw IllegalStateException("Selected Bluetooth printer is not paired; pair in Android settings")
        // Serial Port Profile UUID
        val bluetoothSocket = device.createRfcommSocketToServiceRecord(
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        )
        // Stored before connecting, so close can still release the socket if connecting fails.
        socket = bluetoothSocket
        coroutineScope {
            // Closes the socket if connecting blocks for more than 10 seconds
            val watchdog = launch(Dispatchers.IO) {
                delay(10_000)
                // Closing from another thread makes the blocked call throw, ending it with an
                // exception.
                runCatching { bluetoothSocket.close() }
            }
            try {
                bluetoothSocket.connect()
            } finally {
                // Required: coroutineScope waits for every child, so otherwise each call would
                // take 10 seconds and then close the socket.
                watchdog.cancel()
            }
        }
        return "Connected: Bluetooth Classic SPP"
    }

    override suspend fun write(bytes: ByteArray) {
        val bluetoothSocket = socket ?: throw IllegalStateException("Bluetooth not connected")
        coroutineScope {
            // Closes the socket if writing blocks for more than 10 seconds
            val watchdog = launch(Dispatchers.IO) {
                delay(10_000)
                runCatching { bluetoothSocket.close() }
            }
            try {
                bluetoothSocket.outputStream.write(bytes)
                bluetoothSocket.outputStream.flush()
            } finally {
                watchdog.cancel()
            }
        }
    }

    override fun close() {
        runCatching { socket?.close() }
        // Clearing the field makes later writes throw until connect runs again.
        socket = null
    }
}
