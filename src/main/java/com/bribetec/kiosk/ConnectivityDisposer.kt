/*
 * Wraps a ConnectivityController so that when the Compose effect leaves, the controller is
 * disposed.
 */
package com.bribetec.kiosk

import androidx.compose.runtime.DisposableEffectResult

internal class ConnectivityDisposer(
    private val connectivity: ConnectivityController
) : DisposableEffectResult {
    override fun dispose() {
        connectivity.dispose()
    }
}
