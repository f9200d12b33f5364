/*
 * Forces a connectivity check with the flag true, then reloads device state and the pairing
 * candidate through refresh.
 */
package com.quamebex.kiosk

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun checkAndRefresh(connectivity: ConnectivityController, state: DeviceConfigurationState, api: suspend (String, String, JSONObject) -> JSONObject, candidate: MutableState<JSONObject?>) {
    connectivity.check(true);refresh(state, api, candidate)
}
