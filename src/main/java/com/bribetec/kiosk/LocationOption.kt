package com.bribetec.kiosk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Label shown inside a location's button; marks the currently selected location.
@Composable
fun RowScope.LocationOption(location: JSONObject, selected: MutableState<JSONObject?>) {
    // getString throws if the location has no name.
    val name=location.getString("name")
    // Matches on id rather than object identity, so a reloaded copy still shows as selected.
    Text(name+if(selected.value?.optString("id")==location.optString("id")) " (selected)" else "")
}
