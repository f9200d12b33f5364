/*
 * Obtains an operator confirmation for an action, then activates, enables a controlled test, or
 * requests a replacement terminal pairing.
 */
package com.quamebex.kiosk

import androidx.compose.runtime.MutableState
import java.util.UUID
import org.json.JSONObject

suspend fun confirmDeployment(api: suspend (String, String, JSONObject) -> JSONObject, action: String, state: DeviceConfigurationState, connectivity: ConnectivityController, readiness: () -> JSONObject, candidate: MutableState<JSONObject?>, kitchen: MutableState<Boolean>, pickup: MutableState<Boolean>, message: MutableState<String>) {
    // The operator confirmation grant must accompany the follow-up request.
    val challenge=api("/device/operator/confirmation","POST",JSONObject().put("action",action)).getString("confirmation")
    // REPLACE_TERMINAL skips readiness: it requires canReplace with backend readiness, else throws
    // IllegalStateException, and stores the new pairing as candidate under a random requestKey.
    if(action!="REPLACE_TERMINAL"){
        val body=JSONObject().put("confirmation",challenge).put("readiness",readiness())
        // Only ACTIVATE carries the kitchen and pickup printed witness flags.
        if(action=="ACTIVATE"){body.put("witness",JSONObject().put("kitchenPrinted",kitchen.value).put("pickupPrinted",pickup.value))}
        // Every other action string goes to the controlled-test endpoint.
        val path=if(action=="ACTIVATE")"/device/activate" else "/device/controlled-test"
        state.acceptDeployment(api(path,"POST",body));message.value=if(action=="ACTIVATE")"Activated. Run preflight before customer use." else "One controlled test enabled. Run preflight to begin."
    } else {check(state.canReplace(connectivity.value.backendReady)){"Refresh backend status before replacement"};candidate.value=api("/device/terminal/pair","POST",JSONObject().put("requestKey",UUID.randomUUID().toString()).put("replace",true).put("confirmation",challenge))}
}
