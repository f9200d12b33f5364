package com.bribetec.kiosk

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.internal.http.HttpMethod
import org.json.JSONObject

// JSON over HTTPS for every backend call: the URL is baseUrl + path, a non-2xx answer throws
// KioskApiException with the code from its JSON body.
object KioskNetwork {
    val api: OkHttpClient = OkHttpClient()
    private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

    suspend fun json(
        baseUrl: String,
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        headers: Map<String, String> = emptyMap(),
        client: OkHttpClient = api,
    ): JSONObject {
        val payload = (body ?: if (HttpMethod.requiresRequestBody(method)) JSONObject() else null)?.toString()?.toRequestBody(JSON_TYPE)
        val request = Request.Builder().url(baseUrl + path).method(method, payload).header("Accept", "application/json")
            .apply { headers.forEach { (name, value) -> header(name, value) } }.build()
        val call = client.newCall(request)
        val text = suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) = continuation.resumeWithException(e)
                override fun onResponse(call: Call, response: Response) {
                    val result = runCatching { response.use { if (it.isSuccessful) it.body?.string().orEmpty() else throw failure(it) } }
                    result.fold(continuation::resume, continuation::resumeWithException)
                }
            })
        }
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }

    private fun failure(response: Response): KioskApiException {
        val error = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrDefault(JSONObject())
        return KioskApiException(response.code, error.optString("code").ifBlank { error.optString("error") }.ifBlank { "HTTP_ERROR" })
    }
}

// Looks up a checkout request by key. A 404 for a checkout we still hold a saved body for means the
// server no longer knows it: re-POST the identical saved body instead of giving up.
// Throws for non-404 statuses (or when nothing was saved) so callers keep their existing branches.
suspend fun recoverCheckout(
    key: String,
    saved: JSONObject?,
    get: suspend (String) -> JSONObject,
    post: suspend (JSONObject) -> JSONObject,
): JSONObject {
    // Only KioskApiException is caught; any other failure from get propagates unchanged.
    val found = try {
        get("/requests/$key")
    } catch (e: KioskApiException) {
        // This return leaves the function directly, so the replay's response skips the CREATING_
        // check below.
        if (e.statusCode == 404 && saved != null) return post(saved) else throw e
    }
    // A request still in a CREATING_ state with a saved body is replayed with that identical body;
    // any failure of the replay propagates to the caller.
    return if (found.optString("state").startsWith("CREATING_") && saved != null) post(saved) else found
}
