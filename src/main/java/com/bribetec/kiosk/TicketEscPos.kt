package com.bribetec.kiosk

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object TicketEscPos {
  // Sanitizes text for the printer and caps it at 80 characters
  private fun safe(s: String) = s.replace(Regex("[^\\x20-\\x7E]"), " ").take(80)
  // GS V 66 0: feed to the cutter and cut
  val cut = byteArrayOf(0x1D, 0x56, 0x42, 0x00)
  fun pickup(ticket: PickupTicket): ByteArray {
    val stamp = SimpleDateFormat("MMM dd, yyyy h:mm a", Locale.US).format(Date(ticket.time))
    // ESC @ init, ESC a 1 centre, GS ! 0x11 double size for the number; LF and GS ! 0 back to normal
    return byteArrayOf(0x1B, 0x40, 0x1B, 0x61, 0x01, 0x1D, 0x21, 0x11)+safe(ticket.number).toByteArray(Charsets.US_ASCII)+
      byteArrayOf(0x0A, 0x1D, 0x21, 0x00)+"${safe(ticket.device)}\n$stamp\n\nKeep this ticket.\nShow it at pickup.\n\n".toByteArray(Charsets.US_ASCII)
  }
  fun test(device: String, transport: String, printer: String): ByteArray =
    // ESC @ init, ESC a 1 centre, ESC E 1 bold for the heading; ESC E 0 after it
    byteArrayOf(0x1B, 0x40, 0x1B, 0x61, 0x01, 0x1B, 0x45, 0x01)+"BRIBETEC\nPRINTER TEST\n".toByteArray()+
      byteArrayOf(0x1B, 0x45, 0x00)+"\nDevice: ${safe(device)}\nConnection: ${safe(transport)}\nPrinter: ${safe(printer)}\n${SimpleDateFormat("MMM dd, yyyy h:mm a",Locale.US).format(Date())}\n\n\n\n".toByteArray(Charsets.US_ASCII)
}
