/*
 * Saves the selected location to the device deployment and reports success.
 */
package com.quamebex.kiosk

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun confirmLocation(state: DeviceConfigurationState, api: suspend (String, String, JSONObject) -> JSONObject, onCheck: () -> Unit, selectedLocation: MutableState<JSONObject?>, message: MutableState<String>) {
    // Without a selection it returns before any request; onCheck runs only after the response is
    // accepted.
    val location=selectedLocation.value?:return;state.acceptDeployment(api("/device/provision/location","POST",JSONObject().put("locationId",location.getString("id"))));message.value="Location confirmed and saved. Terminal assignment unchanged.";onCheck()
}
