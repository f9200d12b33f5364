/*
 * Assigns the held pairing candidate to this device by POST, then clears the candidate and
 * refreshes the state.
 */
package com.bribetec.kiosk

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun assignPairedTerminal(
    api: suspend (String, String, JSONObject?) -> JSONObject,
    candidate: MutableState<JSONObject?>,
    state: DeviceConfigurationState
) {
    // With no candidate, this returns before sending any request.
    val pairing=candidate.value?:return
    api("/device/terminal/pair/"+pairing.getString("pairingId")+"/assign","POST", JSONObject())
    candidate.value=null; refresh(state, api, candidate)
}
