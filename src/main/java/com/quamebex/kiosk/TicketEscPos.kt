/*
 * Builds raw ESC/POS byte streams for a receipt printer: a pickup ticket whose number prints large
 * above the device name and time, and a test page. The cut sequence is not part of either ticket.
 */
package com.quamebex.kiosk

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object TicketEscPos {
    fun pickup(t: PickupTicket): ByteArray {
        val date = SimpleDateFormat("MMM dd, yyyy h:mm a", Locale.US).format(Date(t.time))
        // init, centre, double size; then LF and normal size
        return byteArrayOf(0x1B, 0x40, 0x1B, 0x61, 0x01, 0x1D, 0x21, 0x11) +
            safe(t.number).toByteArray(Charsets.US_ASCII) +
            byteArrayOf(0x0A, 0x1D, 0x21, 0x00) +
            "${safe(t.device)}\n$date\n\nKeep this ticket.\nShow it at pickup.\n\n".toByteArray(Charsets.US_ASCII)
    }

    fun test(device: String, transport: String, printer: String): ByteArray =
        byteArrayOf(0x1B, 0x40, 0x1B, 0x61, 0x01, 0x1B, 0x45, 0x01) + "BOBA FOXY\nPRINTER TEST\n".toByteArray(Charsets.UTF_8) + byteArrayOf(0x1B, 0x45, 0x00) +
            "\nDevice: ${safe(device)}\nConnection: ${safe(transport)}\nPrinter: ${safe(printer)}\n${SimpleDateFormat("MMM dd, yyyy h:mm a", Locale.US).format(Date())}\n\n\n\n".toByteArray(Charsets.US_ASCII)

    /**
     * Replaces each character outside printable ASCII with a space and keeps at most 80, so
     * US_ASCII encoding loses nothing; "Café 1" becomes "Caf  1".
     */
    private fun safe(s: String) = s.replace(Regex("[^\\x20-\\x7E]"), " ").take(80)

    // GS V 66 0: feed and cut
    val cut: ByteArray = byteArrayOf(0x1D, 0x56, 0x42, 0x00)
}
