package com.bribetec.kiosk

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun pollPairing(
    api: suspend (JSONObject) -> JSONObject,
    pairing: JSONObject,
    config: JSONObject,
    pair: MutableState<JSONObject?>,
) {
    // Throws JSONException if pairing has no "pairingId". The response replaces the pair state.
    pair.value = api(body(config, "poll").put("pairingId", pairing.getString("pairingId")))
}
