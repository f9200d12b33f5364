/*
 * Printer contract in which connect returns a String or throws IOException; write suspends, close
 * does not.
 */
package com.bribetec.kiosk

import java.io.IOException

interface CustomerTicketPrinter {
    @Throws(IOException::class)
    suspend fun connect(): String
    suspend fun write(bytes: ByteArray)
    fun close()
}
