/*
 * Clears the shared busy flag, with the same effect as reprintBusyOff.
 */
package com.quamebex.kiosk

internal fun LocalPrinterController.testBusyOff() { setBusy(false) }
