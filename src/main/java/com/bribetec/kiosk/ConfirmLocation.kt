/*
 * Sends the selected location's id to the provisioning endpoint, stores the returned deployment in
 * the state, sets a success message, then calls the check callback.
 */
package com.bribetec.kiosk

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun confirmLocation(
    state: DeviceConfigurationState,
    api: suspend (String, String, JSONObject?) -> JSONObject,
    onCheck: () -> Unit,
    selected: MutableState<JSONObject?>,
    message: MutableState<String>
) {
    // With no selection, this returns before any request.
    val location=selected.value?:return
    val response=api("/device/provision/location","POST", JSONObject().put("locationId",location.getString("id")))
    state.acceptDeployment(response)
    message.value="Location confirmed and saved. Terminal assignment unchanged."
    onCheck()
}
