/*
 * Gets a backend confirmation token for an operator action, then uses it in one request: either a
 * replacement terminal pairing, stored as the candidate, or activation or a controlled test, whose
 * response updates the device state and the message.
 */
package com.bribetec.kiosk

import androidx.compose.runtime.MutableState
import java.util.UUID
import org.json.JSONObject

internal suspend fun confirmOperatorAction(api: suspend (String, String, JSONObject?) -> JSONObject, action: String, state: DeviceConfigurationState, connectivity: ConnectivityController, readiness: () -> JSONObject?, candidate: MutableState<JSONObject?>, kitchen: MutableState<Boolean>, pickup: MutableState<Boolean>, message: MutableState<String>) {
    val confirmation=api("/device/operator-confirmation","POST", JSONObject().put("action",action)).getString("confirmation")
    // Throws unless the state allows replacement for the current backend readiness; by then the
    // confirmation has already been requested.
    if(action=="REPLACE_TERMINAL"){ if(!state.canReplace(connectivity.value.backendReady))error("Refresh backend status before replacement")
        val pairing=api("/device/terminal/pair","POST", JSONObject().put("requestKey",UUID.randomUUID().toString()).put("replace",true).put("confirmation",confirmation)); candidate.value=pairing
    } else {
        val body=JSONObject().put("confirmation",confirmation).put("readiness",readiness())
        if(action=="ACTIVATE") body.put("witness", JSONObject().put("kitchenPrinted",kitchen.value).put("pickupPrinted",pickup.value))
        // Any action other than ACTIVATE and REPLACE_TERMINAL goes to the controlled-test
        // endpoint.
        state.acceptDeployment(api(if(action=="ACTIVATE")"/device/activate" else "/device/controlled-test","POST",body))
        message.value=if(action=="ACTIVATE")"Activated. Run preflight before customer use." else "One controlled test enabled. Run preflight to begin."
    }
}
