/*
 * Sends one JSON request through KioskNetwork and returns its JSONObject result.
 */
package com.quamebex.kiosk

import androidx.compose.runtime.MutableState
import com.bribetec.kiosk.KioskNetwork
import org.json.JSONObject

internal suspend fun requestKioskJson(
    path: String,
    method: String,
    body: JSONObject,
    base: MutableState<String>,
    token: MutableState<String>,
): JSONObject =
    KioskNetwork.json(
        baseUrl = getBase(base),
        path = path,
        method = method,
        body = body,
        headers = mapOf("Authorization" to "Bearer ${getToken(token)}"),
        client = ConnectivityController.statusClient,
    )
