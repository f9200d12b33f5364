/*
 * Keeps per-category sync diagnostics as JSON strings in SharedPreferences and renders them as a
 * report. A run goes begin, attempt per retry, then finish; each step reads the stored object,
 * edits some fields and writes it back, so older timestamps survive a new run.
 */
package com.bribetec.kiosk

import android.content.SharedPreferences
import java.text.DateFormat
import java.util.Date
import org.json.JSONObject

class SyncDiagnostics(private val prefs: SharedPreferences) {
    private fun key(category: String) = "sync.diagnostics.$category"

    /**
     * Starts a run: resets attempts to 0 and result to Running while keeping the previous success
     * and failure entries.
     */
    fun begin(category: String, type: String, endpoint: String) {
        val value = read(category)
        value.put("lastAttempt", System.currentTimeMillis()).put("type", type).put("endpoint", endpoint)
            .put("attempts", 0).put("result", "Running")
        save(category, value)
    }

    /**
     * Overwrites the stored count rather than adding to it.
     */
    fun attempt(category: String, count: Int) = save(category, read(category).put("attempts", count))

    fun finish(category: String, error: Exception? = null, cached: Boolean = false) {
        val value = read(category)
        // The failure text uses the stored attempts, so after attempt(category, 3) a failed finish
        // reads Failed after 3 attempts.
        value.put("result", if (error == null) "Succeeded" else "Failed after ${value.optInt("attempts")} attempts")
            .put("usingLastGood", cached && error != null)
        if (error == null) value.put("lastSuccess", System.currentTimeMillis()) else {
            val type = error.javaClass.simpleName
            // Drop the request URL from the message and keep it short
            val short = if (error is KioskApiException) "HTTP ${error.statusCode} ${error.code}" else error.message?.substringBefore(" on https://")?.take(180).orEmpty()
            value.put("lastFailure", "$type: $short")
        }
        save(category, value)
    }

    private fun save(category: String, value: JSONObject) = prefs.edit().putString(key(category), value.toString()).apply()
    /**
     * A missing or unparsable stored value yields an empty object, so every opt lookup falls back
     * to its default.
     */
    fun read(category: String) = try { JSONObject(prefs.getString(key(category), "{}") ?: "{}") } catch (_: Throwable) { JSONObject() }

    fun text(): String {
        val categories = listOf("Catalog", "Config", "Media", "Product images")
        // Only the first three categories count towards the fallback warning
        val warning = if (categories.take(3).any { read(it).optBoolean("usingLastGood") }) "Sync interrupted. Using last known configuration/menu.\n\n" else ""
        return warning + categories.joinToString("\n\n") { category -> val value = read(category)
            "$category:\nLast success: ${formatTime(value, "lastSuccess")}\nLast attempt: ${formatTime(value, "lastAttempt")}\nSync type: ${value.optString("type", "None")} · ${value.optString("endpoint")}\nResult: ${value.optString("result", "Not attempted")} · attempts ${value.optInt("attempts")}\nLast failure: ${value.optString("lastFailure", "None")}\nUsing last-known-good: ${if (value.optBoolean("usingLastGood")) "Yes" else "No"}"
        }
    }

    /**
     * Zero or missing timestamps show as Never; others use the device's default date-time format.
     */
    private fun formatTime(value: JSONObject, name: String) = if (value.optLong(name) > 0) DateFormat.getDateTimeInstance().format(Date(value.optLong(name))) else "Never"
}
