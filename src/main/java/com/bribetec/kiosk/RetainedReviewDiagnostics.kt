/*
 * Keeps a small diagnostic log of review attempts as a JSON array in private SharedPreferences.
 * begin starts an attempt, which is stored under a random UUID, and returns a ReviewAttempt bound
 * to that id and a monotonic start time. write appends events to the attempt with that id. Each
 * change re-reads the whole array, edits it, and commits it synchronously under the instance lock,
 * throwing if the commit fails.
 */
package com.bribetec.kiosk

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.util.UUID

class RetainedReviewDiagnostics(
    private val prefs: SharedPreferences,
    private val utc: () -> Long = { System.currentTimeMillis() },
    private val monotonic: () -> Long = { SystemClock.elapsedRealtime() }
) {
    constructor(context: Context) : this(
        context.getSharedPreferences("retainedPlatformReview", Context.MODE_PRIVATE))
    // A missing or unparsable value yields an empty array, so one corrupt save resets the log
    // instead of failing.
    private fun read(): JSONArray = runCatching { JSONArray(prefs.getString("attempts", "[]")) }.getOrDefault(JSONArray())
    @Synchronized fun begin(): ReviewAttempt {
        val id = UUID.randomUUID().toString()
        val now = utc()
        val all = read()
        val next = JSONArray()
        // Keep only the most recent attempts before appending the new one.
        for (i in maxOf(0, all.length() - 5) until all.length()) next.put(all.getJSONObject(i))
        next.put(JSONObject().put("attemptId", id).put("at", now).put("utc", Instant.ofEpochMilli(now).toString()).put("events", JSONArray()))
        if (!prefs.edit().putString("attempts", next.toString()).commit()) throw IllegalStateException("REVIEW_DIAGNOSTICS_SAVE_FAILED")
        // The START and PASS events need the attempt to be committed already, or write cannot find
        // its id.
        return ReviewAttempt(this, id, monotonic()).also { attempt ->
            attempt.record(ReviewStage.RETAINED_REVIEW_START, "START")
            attempt.record(ReviewStage.RETAINED_REVIEW_START, "PASS")
        }
    }
    @Synchronized internal fun write(
        id: String,
        start: Long,
        stage: ReviewStage,
        outcome: String,
        error: ReviewError?,
        requestId: String?,
        correlationId: String?,
        status: Int?,
        terminal: Boolean,
        reason: String?
    ) {
        val all = read()
        val items = (0 until all.length()).map { all.getJSONObject(it) }
        // Fails for an attempt trimmed away by a later begin.
        val attempt = items.firstOrNull { it.optString("attemptId") == id } ?: throw IllegalStateException("REVIEW_ATTEMPT_NOT_FOUND")
        val now = utc()
        // elapsedMs is clamped to zero so it never goes negative.
        val item = JSONObject().put("attemptId", id).put("stage", stage.name).put("outcome", outcome)
            .put("utc", Instant.ofEpochMilli(now).toString()).put("elapsedMs", maxOf(0L, monotonic() - start))
        // A code such as CONFIG_TIMEOUT becomes the reason "config timeout".
        if (error != null) item.put("errorClass", error.errorClass).put("errorCode", error.code).put("reason", error.code.replace('_', ' ').lowercase())
        // Network identifiers and HTTP status are only recorded for the remote-fetch stages.
        if (stage in setOf(ReviewStage.RETAINED_REVIEW_CONFIG, ReviewStage.RETAINED_REVIEW_APPEARANCE_MEDIA, ReviewStage.RETAINED_REVIEW_PRODUCT_MEDIA)) {
            uuid(requestId)?.let { item.put("requestId", it) }
            uuid(correlationId)?.let { item.put("correlationId", it) }
            (error?.httpStatus ?: status)?.takeIf { it in 100..599 }?.let { item.put("httpStatus", it) }
        }
        // Only these two values are allowed, and they overwrite a reason taken from the error.
        if (reason in setOf("OPTIONAL_MEDIA_FALLBACK", "NO_WRITE_NEEDED")) item.put("reason", reason)
        val events = attempt.getJSONArray("events")
        events.put(item)
        val bounded = JSONArray()
        // Keeps the newest 64 events.
        for (i in maxOf(0, events.length() - 64) until events.length()) bounded.put(events.getJSONObject(i))
        attempt.put("events", bounded)
        // A terminal result is never replaced by a later non-terminal one.
        if (terminal || !attempt.optBoolean("terminal")) attempt.put("latest", item).put("terminal", terminal)
        // attempt is the same object held in all, so saving all persists the edits.
        if (!prefs.edit().putString("attempts", all.toString()).commit()) throw IllegalStateException("REVIEW_DIAGNOSTICS_SAVE_FAILED")
    }
    // Values not in canonical UUID form are dropped rather than stored.
    private fun uuid(value: String?) = value?.takeIf { it.matches(Regex("[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}")) }
    fun summaries(): JSONArray = read()
}
