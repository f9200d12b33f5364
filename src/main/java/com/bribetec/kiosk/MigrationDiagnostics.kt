/*
 * Shows migration and review diagnostics for an operator screen, reading a profile-state
 * JSONObject from `profiles.diagnostics()` and a JSONArray of review attempt summaries from
 * `RetainedReviewDiagnostics`. Both are held in remembered Compose state and loaded by
 * `refreshMigrationDiagnostics`. That function runs once when the section first enters composition
 * and again whenever the refresh button is pressed. Missing keys render as defaults through the
 * `opt*` accessors, so the screen draws before any data arrives.
 */
package com.bribetec.kiosk

import android.content.Context
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun MigrationDiagnosticsSection(profiles: RuntimeProfiles) {
    val context = LocalContext.current
    // Starting with an empty object lets every `opt*` read return its default ("", false, 0) until
    // the first load finishes.
    val data = remember { mutableStateOf(JSONObject()) }
    val reviewSummaries = remember { mutableStateOf(JSONArray()) }
    val scope = rememberCoroutineScope()
    // The `Unit` key makes this run once when the section enters composition, not on each
    // recomposition; later reloads come only from the refresh button.
    LaunchedEffect(Unit) { refreshMigrationDiagnostics(profiles, context, data, reviewSummaries) }
    OperatorSection("Migration Diagnostics") {
        Text("Profile state", style = MaterialTheme.typography.titleMedium)
        Text("Active profile: ${data.value.optString("active")}")
        listOf("Retained Legacy profile" to "retainedLegacy", "Retained Platform profile" to "retainedPlatform", "Platform credential present" to "platformCredential", "Recovery journal" to "journal", "Candidate" to "candidate").forEach {
            Text("${it.first}: ${if (data.value.optBoolean(it.second)) "YES" else "NO"}")
        }
        Text("Journal from: ${data.value.optString("journalFrom")}\nLast transition: ${data.value.optString("lastAction")}\nReason: ${data.value.optString("lastReason")}")
        // A missing or zero `lastAt` gives 0 and shows "Not recorded", so `getLong` is reached
        // only when the key holds a positive value.
        Text("Last transition time: ${if (data.value.optLong("lastAt") > 0L) DateFormat.getDateTimeInstance().format(Date(data.value.getLong("lastAt"))) else "Not recorded"}")
        Text("Retained Platform Review", style = MaterialTheme.typography.titleMedium)
        if (reviewSummaries.value.length() == 0) {
            Text("No code29 review attempt recorded. Historical migration audit remains below.")
        } else {
            // The last array element is treated as the most recent attempt, so this depends on
            // `summaries()` returning attempts in ascending order.
            val latestAttempt = reviewSummaries.value.getJSONObject(reviewSummaries.value.length() - 1)
            // An attempt without a `latest` object shows "START" for stage and result and 0 ms
            // elapsed.
            val latest = latestAttempt.optJSONObject("latest")
            Text(
                "Attempt ID: ${latestAttempt.optString("attemptId")}\n" +
                    "Attempt UTC: ${latestAttempt.optString("utc")}\n" +
                    "Stage: ${latest?.optString("stage") ?: "START"}\n" +
                    "Result: ${latest?.optString("outcome") ?: "START"}\n" +
                    "Observed UTC: ${latest?.optString("utc") ?: ""}\n" +
                    "Elapsed: ${latest?.optLong("elapsedMs") ?: 0L} ms",
            )
            // The error line appears only when `errorCode` is present; `errorClass` and `reason`
            // fall back to empty text.
            latest?.takeIf { it.has("errorCode") }?.let {
                Text("Error: ${it.optString("errorClass")} / ${it.optString("errorCode")}\nReason: ${it.optString("reason")}")
            }
            latest?.takeIf { it.has("httpStatus") }?.let { Text("HTTP: ${it.optInt("httpStatus")}") }
            latest?.takeIf { it.has("requestId") }?.let { Text("Request ID: ${it.optString("requestId")}") }
            latest?.takeIf { it.has("correlationId") }?.let { Text("Server correlation ID: ${it.optString("correlationId")}") }
            // This state is remembered inside the non-empty branch, so it resets to hidden if the
            // summaries become empty and later reappear.
            val showReviewEvents = remember { mutableStateOf(false) }
            TextButton(onClick = { showReviewEvents.value = !showReviewEvents.value }) {
                ReviewEventsToggleLabel(showReviewEvents)
            }
            if (showReviewEvents.value) {
                // An attempt without an `events` array lists no event rows.
                val events = latestAttempt.optJSONArray("events") ?: JSONArray()
                for (index in 0 until events.length()) {
                    val event = events.getJSONObject(index)
                    Text(
                        "${event.optString("stage")} ${event.optString("outcome")} · ${event.optString("utc")} · ${event.optLong("elapsedMs")} ms" +
                            (if (event.has("errorCode")) "\n${event.optString("errorClass")} / ${event.optString("errorCode")}" else "") +
                            (if (event.has("httpStatus")) "\nHTTP ${event.optInt("httpStatus")}" else "") +
                            (if (event.has("requestId")) "\nRequest ${event.optString("requestId")}" else "") +
                            (if (event.has("correlationId")) "\nServer ${event.optString("correlationId")}" else ""),
                    )
                }
            }
            // Up to three attempts preceding the latest one
            val older = (0 until reviewSummaries.value.length() - 1).toList().takeLast(3)
            // With five summaries the range is 0..3 and `takeLast(3)` keeps indices 1, 2 and 3;
            // with one summary nothing older is shown.
            older.forEach { index ->
                val summary = reviewSummaries.value.getJSONObject(index)
                val result = summary.optJSONObject("latest")
                Text("Previous: ${summary.optString("attemptId")}\n${summary.optString("utc")} · ${result?.optString("stage")} ${result?.optString("outcome")}")
            }
        }

        Text("Historical migration audit", style = MaterialTheme.typography.titleMedium)
        // The same positive-timestamp guard applies, using `lastAuditAt`.
        Text("Last recorded migration audit: ${data.value.optString("lastAuditAction")}\nRecorded at: ${if (data.value.optLong("lastAuditAt") > 0L) DateFormat.getDateTimeInstance().format(Date(data.value.getLong("lastAuditAt"))) else "Not recorded"}")
        Text("Older audit records may lack a transition reason; they do not establish owner intent.")
        // The scope is tied to this composable, so a refresh still in flight is cancelled when the
        // section leaves composition.
        TextButton(onClick = {
            scope.launch { refreshMigrationDiagnostics(profiles, context, data, reviewSummaries) }
        }) { RefreshDiagnosticsLabel() }
    }
}

private suspend fun refreshMigrationDiagnostics(
    profiles: RuntimeProfiles,
    context: Context,
    data: MutableState<JSONObject>,
    reviewSummaries: MutableState<JSONArray>,
) {
    // Both reads happen inside one IO block, so the two state values are assigned together and the
    // UI never shows new profile data beside old review data.
    val result = withContext(Dispatchers.IO) {
        profiles.diagnostics() to RetainedReviewDiagnostics(context).summaries()
    }
    // These assignments run after `withContext` returns, back on the caller's dispatcher, and
    // trigger recomposition of the section.
    data.value = result.first
    reviewSummaries.value = result.second
}

@Composable
private fun ReviewEventsToggleLabel(showReviewEvents: MutableState<Boolean>) {
    // The label is read from the same state the button flips, so it always names the action the
    // next tap will take.
    Text(if (showReviewEvents.value) "Hide review events" else "Show review events")
}

@Composable
private fun RefreshDiagnosticsLabel() {
    Text("Refresh diagnostics")
}
