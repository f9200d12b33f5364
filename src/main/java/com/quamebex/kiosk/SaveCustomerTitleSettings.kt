/*
 * Downloads and validates a customer page-title font, then saves the title style and image
 * duration, reporting progress through shared Compose state.
 */
package com.quamebex.kiosk

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * The font is prepared in the cache before saving and marked good only after save succeeds. Any
 * exception, including toInt on a non-numeric duration such as "5s", leaves a "Not saved" status.
 * Cancellation is rethrown so the coroutine still stops, and busy is always cleared.
 */
suspend fun saveCustomerTitleSettings(prepareFont: suspend (String) -> JSONObject, context: Context, save: suspend (JSONObject) -> Unit, busy: MutableState<Boolean>, status: MutableState<String>, fontId: MutableState<String>, alignment: MutableState<String>, color: MutableState<String>, duration: MutableState<String>) { busy.value = true; status.value = "Downloading and validating font\u2026"; try { val id = fontId.value; val font = prepareFont(id); CustomerFontCache.prepare(context, font); val settings = JSONObject().put("pageTitle", JSONObject().put("alignment", alignment.value).put("color", color.value).put("fontId", id)).put("imageDurationSeconds", duration.value.toInt()); save(settings); CustomerFontCache.rememberGood(context, font); status.value = "Saved. Applies at the next customer session; image timing at the next attract session." } catch (error: Exception) { if (error is CancellationException) throw error; status.value = "Not saved. Previous settings retained. ${error.message}" } finally { busy.value = false } }
