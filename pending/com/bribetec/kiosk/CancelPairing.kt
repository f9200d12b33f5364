/*
 * Cancels a pairing through the api, then clears the pair, sets a new request key and refreshes.
 */
package com.bribetec.kiosk

import androidx.compose.runtime.MutableState
import java.util.UUID
import org.json.JSONObject

suspend fun cancelPairing(
    api: suspend (JSONObject) -> JSONObject,
    pairing: JSONObject,
    config: JSONObject,
    view: MutableState<JSONObject?>,
    pair: MutableState<JSONObject?>,
    requestKey: MutableState<String>,
) {
    // Throws JSONException if pairing has no pairingId, before any state changes.
    api(body(config, "cancel").put("pairingId", pairing.getString("pairingId")))
    pair.value = null
    requestKey.value = UUID.randomUUID().toString()
    refresh(api, view, pair, requestKey)
}
