/*
 * Sync helpers that classify failures, retry a block up to three times with waits of 500 ms and
 * then 1500 ms, and reject malformed menu or config responses.
 */
package com.quamebex.kiosk

import com.bribetec.kiosk.KioskApiException
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * IOException, HTTP 408 and HTTP 5xx count as transient. Other API statuses, such as 404, are not
 * retried.
 */
fun transientSyncFailure(e:Exception)=e is IOException||(e is KioskApiException&&(e.statusCode in 500..599||e.statusCode==408))
// Up to three attempts; only transient failures are retried, with growing backoff
suspend fun <T> boundedSyncRetry(onAttempt:(Int)->Unit={},backoff:suspend(Long)->Unit= {delay(it)},block:suspend()->T):T{var attempt=1;onAttempt(attempt);while(true){try{return block()}catch(e:Exception){if(e is CancellationException||!transientSyncFailure(e)||attempt==3)throw e;backoff(if(attempt==1)500L else 1500L);attempt++;onAttempt(attempt)}}}
/**
 * Paths other than /menu and /config pass unchecked. A failed shape check throws instead of
 * returning the value.
 */
fun validateSyncJson(path:String,value:JSONObject)= value.takeIf{when(path){"/menu"->it.optJSONArray("items")!=null&&it.optJSONArray("categories")!=null;"/config"->it.has("version")&&it.optJSONObject("theme")!=null;else->true}}?:throw IllegalStateException("Invalid $path response; last-known-good retained")
