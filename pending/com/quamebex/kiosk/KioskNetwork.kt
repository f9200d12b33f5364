package com.quamebex.kiosk

import org.json.JSONObject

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
