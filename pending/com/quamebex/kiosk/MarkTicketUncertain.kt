/*
 * Records the ticket's checkout as failed or uncertain, replacing any earlier entry.
 */
package com.quamebex.kiosk

internal fun LocalPrinterController.markTicketUncertain(ticket: PickupTicket) { ticketFailures[ticket.checkout] = "ERROR_OR_UNCERTAIN" }
