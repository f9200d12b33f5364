/*
 * Passes every argument unchanged and in the same order to loadLocations, and adds no behavior of
 * its own.
 */
package com.bribetec.kiosk

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun loadLocationsInitially(
    api: suspend (String, String, JSONObject?) -> JSONObject,
    locations: MutableState<List<JSONObject>>,
    state: DeviceConfigurationState,
    selected: MutableState<JSONObject?>
) { loadLocations(api, locations, state, selected) }
