/*
 * Sets busy, the same flag the reprint helpers toggle.
 */
package com.bribetec.kiosk

internal fun LocalPrinterController.testBusyOn() {
    busy = true
}
