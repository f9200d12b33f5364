/*
 * Sets the shared busy flag, with the same effect as testBusyOn.
 */
package com.quamebex.kiosk

internal fun LocalPrinterController.reprintBusyOn() { setBusy(true) }
