/*
 * Sets the shared busy flag, with the same effect as reprintBusyOn.
 */
package com.quamebex.kiosk

internal fun LocalPrinterController.testBusyOn() { setBusy(true) }
