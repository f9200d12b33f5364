/*
 * Clears busy, the same flag the test helpers also set.
 */
package com.bribetec.kiosk

internal fun LocalPrinterController.reprintBusyOff() {
    busy = false
}
