/*
 * Exposes location loading as a request function by delegating to loadLocations.
 */
package com.quamebex.kiosk

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * All four arguments pass straight through.
 */
suspend fun loadLocationsRequest(api: suspend (String, String, JSONObject) -> JSONObject, locations: MutableState<List<JSONObject>>, state: DeviceConfigurationState, selectedLocation: MutableState<JSONObject?>) = loadLocations(api, locations, state, selectedLocation)
