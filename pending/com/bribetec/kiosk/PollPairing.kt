package com.bribetec.kiosk

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun pollPairing(
    api: suspend (JSONObject) -> JSONObject,
    p: JSONObject,
    config: JSONObject,
    pair: MutableState<JSONObject?>,
) {
    // Throws JSONException if p has no "pairingId". The response replaces the pair state.
    val response = api(body(config, "poll").put("pairingId", p.getString("pairingId")))
    pair.value = response
}
