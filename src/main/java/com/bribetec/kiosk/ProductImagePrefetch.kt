/*
 * Runs one product image sync for a menu and logs it to the diagnostics under "Product images",
 * then copies the diagnostics text into the sync status.
 */
package com.bribetec.kiosk

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.IOException
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal class ProductImagePrefetch(
    private val syncDiagnostics: SyncDiagnostics,
    private val context: Context,
    private val pendingMenu: MutableState<JSONObject?>,
    private val menu: MutableState<JSONObject?>,
    private val syncStatus: MutableState<String>
) {
    suspend operator fun invoke() {
        syncDiagnostics.begin("Product images", "Normal startup", "product image prefetch (max 2)")
        syncDiagnostics.attempt("Product images", 1)
        try {
            // A pending menu wins over the current one, and either may be null.
            val handoffMenu = pendingMenu.value ?: menu.value
            val result = syncProductImages(context, handoffMenu, force = false)
            syncDiagnostics.attempt("Product images", result.attempts)
            // Any failed image ends the step with an error, e.g. 3 failures give "3 images
            // unavailable".
            syncDiagnostics.finish("Product images", if (result.failed > 0) IOException("${result.failed} images unavailable") else null, cached = true)
        } catch (error: Exception) {
            // Cancellation is rethrown, which also skips the status update below.
            if (error is CancellationException) throw error
            syncDiagnostics.finish("Product images", error, cached = true)
        }
        syncStatus.value = syncDiagnostics.text()
    }
}
