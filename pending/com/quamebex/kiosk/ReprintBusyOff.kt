/*
 * Clears the shared busy flag, with the same effect as testBusyOff.
 */
package com.quamebex.kiosk

internal fun LocalPrinterController.reprintBusyOff() { setBusy(false) }
