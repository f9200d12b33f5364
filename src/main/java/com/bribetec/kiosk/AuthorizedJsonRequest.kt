package com.bribetec.kiosk

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Sends a JSON request with the kiosk bearer token over the status client.
internal suspend fun authorizedJsonRequest(
    base: MutableState<String>,
    token: MutableState<String>,
    path: String,
    method: String,
    body: JSONObject?
): JSONObject = KioskNetwork.json(
    baseUrl = base.value,
    path = path,
    method = method,
    body = body,
    headers = mapOf("Authorization" to "Bearer ${token.value}"),
    client = ConnectivityController.statusClient
)
