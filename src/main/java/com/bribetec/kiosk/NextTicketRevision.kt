/*
 * Returns the current ticket revision, then increments it; 0 gives 0, next 1.
 */
package com.bribetec.kiosk

internal fun LocalPrinterController.nextTicketRevision(): Int {
    val revision = ticketRevision
    ticketRevision += 1
    return revision
}
