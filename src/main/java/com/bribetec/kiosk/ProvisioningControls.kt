package com.bribetec.kiosk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

enum class TouchRole { Primary, Danger }

/** Operator button at least 64dp high; Danger uses the error colours. */
@Composable
fun TouchButton(label: String, enabled: Boolean = true, role: TouchRole = TouchRole.Primary, onClick: () -> Unit) {
    Button(
        onClick,
        Modifier.heightIn(min = 64.dp),
        enabled = enabled,
        colors = if (role == TouchRole.Danger) ButtonDefaults.buttonColors(MaterialTheme.colorScheme.error) else ButtonDefaults.buttonColors(),
    ) { Text(label) }
}

@Composable
fun TouchButton(label: () -> String, enabled: Boolean = true, role: TouchRole = TouchRole.Primary, onClick: () -> Unit) =
    TouchButton(label(), enabled, role, onClick)

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun OperatorActionGrid(maxColumns: Int, content: @Composable () -> Unit) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        maxItemsInEachRow = maxColumns,
    ) { content() }
}

@Composable
fun ProvisioningIdentity(label: String, environment: String, build: String, commit: String, apiVersion: String) {
    Text("$label: ${environment.ifBlank { "unknown" }} · build ${build.ifBlank { "—" }} · commit ${commit.take(12).ifBlank { "—" }} · API ${apiVersion.ifBlank { "—" }}")
}

@Composable
fun ProvisioningStatus(label: String, value: String, detail: String) {
    Column {
        Text("$label: ${value.ifBlank { "unknown" }}")
        if (detail.isNotBlank()) Text(detail, style = MaterialTheme.typography.bodySmall)
    }
}

/** Identifiers are shown by their last four characters only. */
object Redaction {
    fun identifier(value: String): String = when {
        value.isBlank() || value == "null" -> "none"
        value.length <= 4 -> "••••"
        else -> "••••" + value.takeLast(4)
    }
}

@Composable
fun LocationSelector(locations: List<JSONObject>, selected: JSONObject?, onSelect: (JSONObject) -> Unit) {
    val selectedState = remember(selected) { mutableStateOf(selected) }
    locations.forEach { location ->
        OutlinedButton({ onSelect(location) }) { LocationOption(location, selectedState) }
    }
}
