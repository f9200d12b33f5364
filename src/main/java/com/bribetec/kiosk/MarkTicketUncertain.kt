/*
 * Flags a ticket's checkout as error or uncertain; repeat calls overwrite it.
 */
package com.bribetec.kiosk

internal fun LocalPrinterController.markTicketUncertain(
    ticket: PickupTicket
) {
    ticketFailures[ticket.checkout] =
        "ERROR_OR_UNCERTAIN"
}
