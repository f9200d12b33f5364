/*
 * Enumerates printer connection states, each carrying a readable label for display.
 */
package com.bribetec.kiosk

enum class PrinterConnectionState(val label: String) {
    READY("Ready"), PERMISSION_REQUIRED("USB permission required"),
    NOT_DETECTED("Printer not detected"), OPEN_FAILED("Open/connect failed"),
    NOT_AVAILABLE("Printer not available")
}
