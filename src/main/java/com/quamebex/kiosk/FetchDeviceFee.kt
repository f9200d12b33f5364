/*
 * Fetches the JSON object that the request helper returns for the device fee path.
 */
package com.quamebex.kiosk

import com.bribetec.kiosk.request
import org.json.JSONObject

internal suspend fun fetchDeviceFee(base: String, token: String): JSONObject =
    request(base, token, "/device/fee")
