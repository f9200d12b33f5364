/*
 * Calls refresh with the same arguments and its default for forcePairing.
 */
package com.bribetec.kiosk

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun refreshPlatformDevices(
    api: suspend (JSONObject) -> JSONObject,
    view: MutableState<JSONObject?>,
    pair: MutableState<JSONObject?>,
    requestKey: MutableState<String>,
) = refresh(api, view, pair, requestKey)
