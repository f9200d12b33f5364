package com.bribetec.kiosk

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// GET requests go through the bounded sync retry; other methods are sent once.
internal suspend fun requestDispatch(
    base: MutableState<String>,
    token: MutableState<String>,
    path: String,
    method: String,
    body: JSONObject?
): JSONObject = when {
    // The match is case-sensitive: "get" skips this retry and is sent once through request.
    method == "GET" -> boundedSyncRetry {
        authorizedJsonRequest(base, token, path, method, body)
    }
    else -> request(base.value, token.value, path, method, body)
}
