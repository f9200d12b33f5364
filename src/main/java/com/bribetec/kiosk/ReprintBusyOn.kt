/*
 * Sets busy, a flag shared with the test print helpers.
 */
package com.bribetec.kiosk

internal fun LocalPrinterController.reprintBusyOn() {
    busy = true
}
