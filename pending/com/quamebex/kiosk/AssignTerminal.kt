/*
 * Posts an assign request for the held pairing candidate, then reloads device state.
 */
package com.quamebex.kiosk

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun assignTerminal(api: suspend (String, String, JSONObject) -> JSONObject, candidate: MutableState<JSONObject?>, state: DeviceConfigurationState) {
    // Returns without any request when no candidate is held.
    val pairing=candidate.value?:return;api("/device/terminal/pair/${pairing.getString("pairingId")}/assign","POST",JSONObject());candidate.value=null;refresh(state, api, candidate)
}
