package com.quamebex.kiosk

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object TicketEscPos {
    fun pickup(t: PickupTicket): ByteArray {
        val date = SimpleDateFormat("MMM dd, yyyy h:mm a", Locale.US).format(Date(t.time))
        return byteArrayOf() +
            safe(t.number).toByteArray(Charsets.US_ASCII) +
            byteArrayOf() +
            "${safe(t.device)}\n$date\n\nKeep this ticket.\nShow it at pickup.\n\n".toByteArray(Charsets.US_ASCII)
    }

    fun test(device: String, transport: String, printer: String): ByteArray =
        byteArrayOf() + "BOBA FOXY\nPRINTER TEST\n".toByteArray(Charsets.UTF_8) + byteArrayOf() +
            "\nDevice: ${safe(device)}\nConnection: ${safe(transport)}\nPrinter: ${safe(printer)}\n${SimpleDateFormat("MMM dd, yyyy h:mm a", Locale.US).format(Date())}\n\n\n\n".toByteArray(Charsets.US_ASCII)

    private fun safe(s: String) = s.replace(Regex(""), " ").take(80)

    val cut: ByteArray = byteArrayOf()
}
