/*
 * Post-increment: if ticketRevision is 4, this returns 4 and stores 5.
 */
package com.quamebex.kiosk

internal fun LocalPrinterController.takeTicketRevision(): Int = ticketRevision++
