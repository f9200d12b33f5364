/*
 * Maps a failed printer connection attempt to a connection state, checking the cases in order.
 */
package com.bribetec.kiosk

internal fun LocalPrinterController.classifyConnectFailure(
    error: Exception
) {
    val message = error.message.orEmpty()
    connectionState = (
        when {
            // Permission wording in the message wins; otherwise, with no candidates, the printer
            // counts as not detected.
            message.contains("permission", ignoreCase = true) ->
                PrinterConnectionState.PERMISSION_REQUIRED
            candidates().isEmpty() ->
                PrinterConnectionState.NOT_DETECTED
            else ->
                PrinterConnectionState.OPEN_FAILED
        }
    )
}
