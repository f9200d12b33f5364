/*
 * Fetches the device JSON by passing the current base, token and device path to request.
 */
package com.bribetec.kiosk

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun fetchDeviceInfo(baseState: MutableState<String>, tokenState: MutableState<String>): JSONObject {
    val base = baseState.value; val token = tokenState.value
    return request(base, token, "/device")
}
