/*
 * Fetches the device fee JSON from /device/fee with the current base and token values.
 */
package com.bribetec.kiosk

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun fetchDeviceFee(base: MutableState<String>, token: MutableState<String>): JSONObject = request(base.value, token.value, "/device/fee")
