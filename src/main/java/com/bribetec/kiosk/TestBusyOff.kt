/*
 * Clears busy; the reprint helpers write this same flag too.
 */
package com.bribetec.kiosk

internal fun LocalPrinterController.testBusyOff() {
    busy = false
}
