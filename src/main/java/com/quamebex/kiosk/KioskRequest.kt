package com.quamebex.kiosk

import androidx.compose.runtime.MutableState
import com.bribetec.kiosk.request
import org.json.JSONObject

// GET requests go through the bounded sync retry; other methods are sent once.
suspend fun kioskRequest(
    path: String,
    method: String,
    body: JSONObject,
    base: MutableState<String>,
    token: MutableState<String>,
): JSONObject =
    if (method == "GET") boundedSyncRetry { request(base.value, token.value, path, method, body) } else {
        // The state values are read when this branch runs, and request is called exactly once,
        // outside boundedSyncRetry.
        request(base.value, token.value, path, method, body)
    }
