/*
 * Runs refresh with forcePairing set to true and passes its other arguments through unchanged.
 */
package com.bribetec.kiosk

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun forceRefreshPlatformDevices(
    api: suspend (JSONObject) -> JSONObject,
    view: MutableState<JSONObject?>,
    pair: MutableState<JSONObject?>,
    requestKey: MutableState<String>,
) = refresh(api, view, pair, requestKey, forcePairing = true)
