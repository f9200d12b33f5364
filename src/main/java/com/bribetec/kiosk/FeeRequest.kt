package com.bribetec.kiosk

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Posts the given body to the device fee endpoint.
internal suspend fun feeRequest(
    base: MutableState<String>,
    token: MutableState<String>,
    body: JSONObject
) = request(base.value, token.value, "/device/fee", "POST", body)
