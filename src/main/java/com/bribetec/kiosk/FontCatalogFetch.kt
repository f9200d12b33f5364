/*
 * Fetches the font catalog from /fonts/catalog using the current base and token. Each successful
 * reply is cached as a string under fontCatalog, and that cached copy is used as a fallback when a
 * later fetch fails.
 */
package com.bribetec.kiosk

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

class FontCatalogFetch(
    private val prefs: SharedPreferences,
    private val base: MutableState<String>,
    private val token: MutableState<String>,
) {
    // Falls back to the last cached catalog when the request fails.
    suspend operator fun invoke(): JSONObject {
        return try {
            val catalog = request( 
            base.value, 
            token.value, 
            "/fonts/catalog")
            prefs.edit().putString("fontCatalog", catalog.toString()).apply()
            catalog
        } catch (e: Exception) {
            // Cancellation is rethrown so a cancelled coroutine stops instead of quietly returning
            // cached data.
            if (e is CancellationException) throw e
            // With no cached catalog, the original failure is rethrown. A corrupt cached string
            // would raise JSONException instead.
            JSONObject(prefs.getString("fontCatalog", null) ?: throw e)
        }
    }
}
