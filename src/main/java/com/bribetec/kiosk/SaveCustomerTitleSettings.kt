/*
 * Saves the customer page-title settings while busy is held true. The chosen font is downloaded
 * and cached, the settings JSON is built and saved, and only then is the font recorded as known
 * good. Any failure reports that the previous settings remain.
 */
package com.bribetec.kiosk

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun saveCustomerTitleSettings(
    readFontId: () -> String, readAlignment: () -> String, readColor: () -> String,
    readDuration: () -> String, prepareFont: suspend (String) -> JSONObject,
    context: Context, save: suspend (JSONObject) -> Unit,
    busy: MutableState<Boolean>, status: MutableState<String>,
) {
    busy.value = true
    status.value = "Downloading and validating font…"
    try {
        val fontId = readFontId()
        val prepared = prepareFont(fontId)
        CustomerFontCache.prepare(context, prepared)
        val settings = JSONObject()
            .put("pageTitle", JSONObject().put("alignment", readAlignment())
                .put("color", readColor())
                .put("fontId", fontId))
            .put("imageDurationSeconds", readDuration().toInt())
        save(settings)
        // Runs only after save succeeds, so a failed save never marks the font good.
        CustomerFontCache.rememberGood(context, prepared)
        status.value = "Saved. Applies at the next customer session; image timing at the next attract session."
    } catch (error: Exception) {
        // Rethrown so that coroutine cancellation goes on up instead of showing as a failed save.
        if (error is CancellationException) throw error
        status.value = "Not saved. Previous settings retained. ${error.message}"
    } finally { busy.value = false }
}
