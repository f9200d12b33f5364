package com.bribetec.kiosk

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object TicketEscPos {
  // Sanitizes text for the printer and caps it at 80 characters
  private fun safe(s: String) = s.replace(Regex(""), " ").take(80)
  val cut = byteArrayOf()
  fun pickup(t: PickupTicket): ByteArray {
    val stamp = SimpleDateFormat("MMM dd, yyyy h:mm a", Locale.US).format(Date(t.time))
    return byteArrayOf()+safe(t.number).toByteArray(Charsets.US_ASCII)+
      byteArrayOf()+"${safe(t.device)}\n$stamp\n\nKeep this ticket.\nShow it at pickup.\n\n".toByteArray(Charsets.US_ASCII)
  }
  fun test(device: String, transport: String, printer: String): ByteArray =
    byteArrayOf()+"BRIBETEC\nPRINTER TEST\n".toByteArray()+
      byteArrayOf()+"\nDevice: ${safe(device)}\nConnection: ${safe(transport)}\nPrinter: ${safe(printer)}\n${SimpleDateFormat("MMM dd, yyyy h:mm a",Locale.US).format(Date())}\n\n\n\n".toByteArray(Charsets.US_ASCII)
}
