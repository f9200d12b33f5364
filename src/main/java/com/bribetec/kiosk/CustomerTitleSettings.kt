/*
 * Shows a settings form that edits the customer page title's alignment, colour and font and the
 * attract image duration, saving them through the caller's suspend callbacks. On first composition
 * it loads a font catalog through loadFonts, and a dialog lists those fonts grouped and filtered
 * by a search string. Edits live only in remembered Compose state until Save runs. Save first
 * calls prepareFont with the chosen font id, then passes the returned font object inside the
 * payload to save.
 */
package com.bribetec.kiosk

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun CustomerTitleSettings(
    config: KioskConfig,
    loadFonts: suspend () -> JSONObject,
    prepareFont: suspend (String) -> JSONObject,
    save: suspend (JSONObject) -> Unit
) {
    // The scope runs the save coroutine from the button's click handler, and the context is used
    // for its toasts.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Each field is seeded from config once, because remember keeps the first value. The defaults
    // are CENTER, #202020, the dusha id with family Dusha, and the configured image duration.
    val alignment = remember { mutableStateOf(config.pageTitle().optString("alignment", "CENTER")) }
    val color = remember { mutableStateOf(config.pageTitle().optString("color", "#202020")) }
    val selectedFontId = remember { mutableStateOf(config.pageTitle().optJSONObject("font")?.optString("id") ?: "dusha") }
    val selectedFontName = remember { mutableStateOf(config.pageTitle().optJSONObject("font")?.optString("family") ?: "Dusha") }
    val durationText = remember { mutableStateOf(config.imageDuration().toString()) }
    val catalog = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val dropdownOpen = remember { mutableStateOf(false) }
    val search = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    // Keying on Unit runs the load once per entry into composition. A response without
    // curated=true, a missing families array or any thrown exception only sets the status text,
    // and catalog stays empty.
    LaunchedEffect(Unit) {
        try {
            val catalogResponse = loadFonts()
            if (!catalogResponse.optBoolean("curated")) throw IllegalStateException("Curated font list unavailable")
            val families = catalogResponse.getJSONArray("families")
            catalog.value = (0 until families.length()).map { families.getJSONObject(it) }
        } catch (_: Exception) { status.value = "Font catalog unavailable. Dusha and the current cached font remain available." }
    }
    Text("Customer page titles", style = MaterialTheme.typography.titleLarge)
    // Each chip's label is the option with only its first letter capitalised, so LEFT shows as
    // Left.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { listOf("LEFT", "CENTER", "RIGHT").forEach { option -> FilterChip(selected = alignment.value == option, onClick = { alignment.value = option }, label = { Text(option.lowercase().replaceFirstChar(Char::uppercase)) }) } }
    // Save needs three things: no save in progress, an uppercase #RRGGBB colour, and a
    // whole-number duration from 3 to 120. For example, 45 passes, while 2 or abc fail because the
    // range check or toIntOrNull gives false or null.
    val canSave = !busy.value && color.value.matches(Regex("#[0-9A-F]{6}")) && durationText.value.toIntOrNull()?.let { it in 3..120 } == true
    OutlinedButton(onClick = { dropdownOpen.value = true }, modifier = Modifier.fillMaxWidth().height(56.dp), enabled = !busy.value) { fontLabel(selectedFontName)(this) }
    // Input is uppercased as it is typed, so #1a2b3c becomes #1A2B3C and still matches the
    // uppercase-only pattern.
    OutlinedTextField(modifier = Modifier.fillMaxWidth(), value = color.value, onValueChange = { color.value = it.uppercase() }, label = { ColorFieldLabel() }, isError = !color.value.matches(Regex("#[0-9A-F]{6}")), singleLine = true)
    // Live preview of the title with the unsaved alignment, color and font
    if (color.value.matches(Regex("#[0-9A-F]{6}"))) CustomerPageTitle("What sounds good?", config = KioskConfig(JSONObject(config.raw()).put("customerAppearance", JSONObject().put("pageTitle", JSONObject().put("alignment", alignment.value).put("color", color.value).put("font", if (selectedFontId.value == "dusha") JSONObject().put("id", "dusha") else config.pageTitle().optJSONObject("font") ?: JSONObject().put("id", "dusha"))))))
    Text("Attract image duration", style = MaterialTheme.typography.titleLarge)
    OutlinedTextField(value = durationText.value, onValueChange = { durationText.value = it }, modifier = Modifier.fillMaxWidth(), label = { DurationFieldLabel() }, isError = durationText.value.toIntOrNull()?.let { it in 3..120 } != true, singleLine = true)
    Text("Images with a per-item duration keep that override. Videos play to completion.")
    // Setting busy disables both buttons until the finally block clears it, even after a failure.
    // toInt relies on canSave having already accepted the duration text. Any exception's message,
    // or a fallback message, goes to both the status line and a long toast.
    Button(onClick = { scope.launch { try { busy.value = true; status.value = "Saving…"; val font = prepareFont(selectedFontId.value); save(JSONObject().put("customerAppearance", JSONObject().put("pageTitle", JSONObject().put("alignment", alignment.value).put("color", color.value).put("font", font))).put("attractImageDuration", durationText.value.toInt())); "Saved. Customers will see the change within fifteen seconds.".also{status.value=it}; Toast.makeText(context, "Saved. Customers will see the change within fifteen seconds.", Toast.LENGTH_LONG).show() } catch (error: Exception) { status.value = error.message ?: "Unable to save title settings"; Toast.makeText(context, status.value, Toast.LENGTH_LONG).show() } finally { busy.value=false } } }, modifier = Modifier.fillMaxWidth().height(56.dp), enabled = canSave) { Text(if(busy.value) "Saving…" else "Save title and image settings") }
    if (status.value.isNotBlank()) Text(status.value)
    // The search keeps catalog entries whose family contains the text, ignoring case. Entries are
    // then grouped by their group field, which defaults to Google Fonts, and LinkedHashMap keeps
    // groups in the order first seen. Each group's header is keyed group:<name> and its fonts are
    // keyed by id, so getString throws on an entry missing family or id.
    if (dropdownOpen.value) AlertDialog(onDismissRequest = { dropdownOpen.value=false }, confirmButton={TextButton(onClick={dropdownOpen.value=false}){DismissButtonContent()}}, title={FontDialogTitle()}, text={Column(verticalArrangement=Arrangement.Top, horizontalAlignment=Alignment.Start){OutlinedTextField(value=search.value,onValueChange={search.value=it},label={SearchFieldLabel()},singleLine=true); LazyColumn(modifier=Modifier.height(360.dp)){item { defaultFontItem(selectedFontId,selectedFontName,dropdownOpen)(this) }; val filtered=catalog.value.filter{it.getString("family").contains(search.value,true)}; val groups=LinkedHashMap<String,MutableList<JSONObject>>(); filtered.forEach{groups.getOrPut(it.optString("group","Google Fonts")){mutableListOf()}.add(it)}; groups.forEach{(group,fonts)-> item("group:$group"){groupTitle(group)(this)}; items(fonts,key={it.getString("id")}){fontItemsContent(fonts,selectedFontId,selectedFontName,dropdownOpen)(this,fonts.indexOf(it))}}}}})
}

/**
 * The hint's #RRGGBB form matches the pattern checked in canSave.
 */
@Composable
private fun ColorFieldLabel() = Text("Title colour (#RRGGBB)")

/**
 * The stated 3–120 range mirrors the 3..120 checks used for the error state and canSave.
 */
@Composable
private fun DurationFieldLabel() = Text("Image duration in seconds (3–120)")

@Composable
private fun DismissButtonContent() = Text("Close")

@Composable
private fun FontDialogTitle() = Text("Choose a title font")

@Composable
private fun SearchFieldLabel() = Text("Search fonts")
