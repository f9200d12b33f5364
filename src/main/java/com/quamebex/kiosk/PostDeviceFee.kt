/*
 * Sends a JSON body by POST to the device fee path and returns the reply object.
 */
package com.quamebex.kiosk

import com.bribetec.kiosk.request
import org.json.JSONObject

internal suspend fun postDeviceFee(base: String, token: String, body: JSONObject): JSONObject =
    request(base, token, "/device/fee", "POST", body)
