/*
 * Gets JSON from "/device/deployment" on the fixed target through the status client, reading the
 * token at each call for its Bearer header.
 */
package com.bribetec.kiosk

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class DesiredDeploymentFetch(
    private val target: String,
    private val token: MutableState<String>
) {
    suspend operator fun invoke(): JSONObject = KioskNetwork.json(
        target, "/device/deployment", headers = mapOf("Authorization" to "Bearer ${token.value}"), client = ConnectivityController.statusClient
    )
}
