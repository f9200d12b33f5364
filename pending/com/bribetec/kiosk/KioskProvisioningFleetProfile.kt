/*
 * Shows a confirmation dialog for a staged fleet profile candidate and, when Apply is pressed,
 * redeems the candidate through api and installs the returned configuration and credentials into
 * DeviceConfigurationState. All work goes through the local run helper, so an api exception, a
 * missing JSON field or a failed check all end as one generic failure message. The state calls
 * depend on their order: create the profile, select it, submit the credentials, verify the result,
 * then stage.
 */
package com.bribetec.kiosk

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
private fun ProvisioningSection(
    state: DeviceConfigurationState,
    connectivity: ConnectivityController,
    api: suspend (String, String, JSONObject?) -> JSONObject,
) {
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    var confirmCandidate by remember { mutableStateOf(false) }
    // Starts as an empty object, so the dialog text falls back to "profile" and 0 allowed hosts
    // until a real candidate is set.
    var candidate by remember { mutableStateOf(JSONObject()) }
    // Runs one provisioning step in the background, tracking busy state and the failure message.
    fun run(block: suspend () -> Unit) {
        scope.launch {
            busy = true
            message = ""
            try {
                block()
            } catch (_: Exception) {
                message = "Provisioning failed. Verify network and code."
            } finally {
                // Running in finally resets busy whether the block succeeds or throws.
                busy = false
            }
        }
    }
    if (confirmCandidate) {
        AlertDialog(onDismissRequest = { confirmCandidate = false }, title = { Text("Confirm fleet profile") }, text = { Text("Staging ${candidate.optString("name", "profile")} with ${candidate.optJSONArray("allowedHosts")?.length() ?: 0} allowed hosts.") }, confirmButton = {
            Button(onClick = {
                confirmCandidate = false
                run {
                    val redeemed = api("POST", "/provisioning/redeem-pairing-code", candidate)
                    val secret = redeemed.getString("deviceToken")
                    val effective = redeemed.getJSONObject("effectiveConfig")
                    state.createProfile(effective, effective.getString("revisionId"), "")
                    // check throws IllegalStateException when the compare-and-set returns false.
                    // run turns that into the generic message, and the credential and staging
                    // steps below never run.
                    check(state.compareAndSetSelectedConfig(effective, effective.getString("revisionId"), null, "")) { "Unable to save selected profile." }
                    state.submitConfirmedCredential {
                        val securityConfig = redeemed.getJSONObject("securityConfig")
                        val serviceCredential = redeemed.getJSONObject("kaeropadhiServiceCredential")
                        Triple(secret, securityConfig, serviceCredential)
                    }
                    // Runs after the credential submit, so staging proceeds only when a created
                    // profile id, an active config and a production secret are all present.
                    check(state.createdProfile()?.id != null && state.activeConfig() != null && state.hasProductionSecret()) { "Provisioning state changed. Rejoin before applying this profile." }
                    state.stageRedeemed(effective, effective.getString("revisionId")) { }
                }
            }) { Text("Apply") }
        })
    }
}
