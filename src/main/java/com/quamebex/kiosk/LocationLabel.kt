/*
 * Renders a location's name, marked as selected when its id matches the current selection.
 */
package com.quamebex.kiosk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

@Composable
fun RowScope.LocationLabel(location: JSONObject, selectedLocation: MutableState<JSONObject?>) {
    // With no selection the comparison is against null, so no label is marked.
    Text(text = location.getString("name") + if (selectedLocation.value?.optString("id") == location.optString("id")) " (selected)" else "")
}
