/*
 * Retries a sync call up to three times when the failure looks transient, and checks that /menu
 * and /config payloads carry their required fields, throwing instead of returning an incomplete
 * object.
 */
package com.bribetec.kiosk

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Counts as transient only an IOException or an API error with a 5xx or 408 status, so any other
 * 4xx fails at once.
 */
internal fun transientSyncFailure(error: Exception): Boolean = error is IOException || (error is KioskApiException && (error.statusCode in 500..599 || error.statusCode == 408))

internal suspend fun <T> boundedSyncRetry(
  onAttempt: (Int) -> Unit = {},
  backoff: suspend (Long) -> Unit = { delay(it) },
  block: suspend () -> T,
): T {
  repeat(3) { attempt ->
    val number = attempt + 1
    onAttempt(number)
    try { return block() } catch (error: Exception) {
      // Cancellation is rethrown so it is never retried, and the third failure surfaces the
      // original error; backoff is 500 ms after attempt 1 and 1500 ms after attempt 2.
      if (error is CancellationException || !transientSyncFailure(error) || number == 3) throw error
      backoff(if (number == 1) 500L else 1500L)
    }
  }
  error("Unreachable")
}

internal fun validateSyncJson(path: String, value: JSONObject): JSONObject = when (path) {
  "/menu" -> value.takeIf { it.optJSONArray("items") != null && it.optJSONArray("categories") != null }
    ?: error("Invalid /menu response; last-known-good retained")
  "/config" -> value.takeIf { it.has("version") && it.optJSONObject("theme") != null }
    ?: error("Invalid /config response; last-known-good retained")
  else -> value
}
