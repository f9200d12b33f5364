/*
 * Runs a connectivity check with the argument true, then refreshes the device state and the
 * pairing candidate, in that order.
 */
package com.bribetec.kiosk

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun checkAndRefresh(
    controller: ConnectivityController,
    state: DeviceConfigurationState,
    api: suspend (String, String, JSONObject?) -> JSONObject,
    candidate: MutableState<JSONObject?>
) {
    controller.check(true)
    refresh(state, api, candidate)
}
