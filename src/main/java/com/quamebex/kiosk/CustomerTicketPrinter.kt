package com.quamebex.kiosk

import java.io.IOException

/** Minimal byte-sink abstraction for ticket printers. */
interface CustomerTicketPrinter {
    /**
     * Only connect declares IOException. It returns a String.
     */
    @Throws(IOException::class)
    suspend fun connect(): String
    suspend fun write(bytes: ByteArray)
    fun close()
}
