/*
 * Turns an exception from a printer connect attempt into a connection state.
 */
package com.quamebex.kiosk

import com.bribetec.kiosk.PrinterConnectionState

/**
 * Checks run in order: a case-insensitive "permission" in the message wins, then an empty
 * candidates() list, else OPEN_FAILED.
 */
internal fun LocalPrinterController.applyConnectError(e: Exception) { setConnectionState(if (e.message?.contains("permission", true) == true) PrinterConnectionState.PERMISSION_REQUIRED else if (candidates().isEmpty()) PrinterConnectionState.NOT_DETECTED else PrinterConnectionState.OPEN_FAILED) }
