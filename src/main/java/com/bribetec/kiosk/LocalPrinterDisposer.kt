/*
 * Wraps a LocalPrinterController so that when the Compose effect leaves, the printer controller is
 * disposed.
 */
package com.bribetec.kiosk

import androidx.compose.runtime.DisposableEffectResult

class LocalPrinterDisposer(
    private val localPrinter: LocalPrinterController
) : DisposableEffectResult {
    override fun dispose() {
        localPrinter.dispose()
    }
}
