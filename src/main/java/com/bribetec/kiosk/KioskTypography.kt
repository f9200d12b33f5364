/*
 * Reads typography and modifier-grid settings from the config's raw JSON under
 * "customerAppearance", clamping each to a fixed range with a default, and offers a Compose form
 * to edit them. The form seeds its fields from those readers and checks both sizes on save. It
 * then hands a JSON fragment to the caller's suspend save function on a coroutine, disabling the
 * controls while that runs.
 */
package com.bribetec.kiosk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Reparses raw() on every call; a missing section yields an empty object, so each reader falls
 * back to its default.
 */
private fun KioskConfig.appearance(): JSONObject = JSONObject(raw()).optJSONObject("customerAppearance") ?: JSONObject()
/**
 * Out-of-range values are clamped, so 80 becomes 64; a missing "typography" object gives 32.
 */
fun KioskConfig.pageTitleSize() = appearance().optJSONObject("typography")?.optInt("pageTitleSizeSp", 32)?.coerceIn(24, 64) ?: 32
fun KioskConfig.cardTitleSize() = appearance().optJSONObject("typography")?.optInt("cardTitleSizeSp", 22)?.coerceIn(18, 36) ?: 22
fun KioskConfig.modifierColumns() = appearance().optJSONObject("modifierGrid")?.optInt("columns", 5)?.coerceIn(2, 6) ?: 5

@Composable
fun KioskTypographySettings(config: KioskConfig, save: suspend (JSONObject) -> Unit) {
    val scope = rememberCoroutineScope()
    // Keyed on raw(), so the fields reset to stored values whenever the config content changes.
    val pageTitle = remember(config.raw()) { mutableStateOf(config.pageTitleSize().toString()) }
    val cardTitle = remember(config.raw()) { mutableStateOf(config.cardTitleSize().toString()) }
    val columns = remember(config.raw()) { mutableStateOf(config.modifierColumns()) }
    // Not keyed on the config, so a message stays visible after the config changes.
    var message by remember { mutableStateOf("") }; var busy by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        Text("Typography / Modifier Grid", style = MaterialTheme.typography.titleLarge)
        OutlinedTextField(pageTitle.value, { pageTitle.value = it }, Modifier.fillMaxWidth(), label = { Text("Page title size (24-64 sp)") }, singleLine = true)
        OutlinedTextField(cardTitle.value, { cardTitle.value = it }, Modifier.fillMaxWidth(), label = { Text("Card title size (18-36 sp)") }, singleLine = true)
        Text("Modifier / size columns: ${columns.value}")
        // repeat(5) with index + 2 gives buttons 2 through 6, the same range modifierColumns
        // clamps to; the current choice gets a check mark.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { repeat(5) { index -> OutlinedButton({ columns.value = index + 2 }, enabled = !busy) { Text(if (index + 2 == columns.value) "✓ ${index + 2}" else "${index + 2}") } } }
        // Non-numeric or out-of-range text, such as "70" for the page title, shows the error and
        // never launches a save. The sent object holds only "typography" and "modifierGrid". busy
        // is cleared in finally whether save returns or throws.
        Button({ val pt = pageTitle.value.toIntOrNull(); val ct = cardTitle.value.toIntOrNull(); if (pt == null || pt !in 24..64 || ct == null || ct !in 18..36) { message = "Enter sizes within the displayed ranges."; return@Button }; scope.launch { busy = true; try { save(JSONObject().put("typography", JSONObject().put("pageTitleSizeSp", pt).put("cardTitleSizeSp", ct)).put("modifierGrid", JSONObject().put("columns", columns.value))); message = "Saved. Applies to the next customer session." } catch (e: Exception) { message = "Could not save settings." } finally { busy = false } } }, Modifier.fillMaxWidth().height(56.dp), enabled = !busy) { Text("Save Typography") }
        if (message.isNotBlank()) Text(message)
    }
}
