/*
 * Compose settings screen for the customer page title (alignment, #RRGGBB color, font) and the
 * attract image duration. Its editable state is seeded once from the passed config through
 * pageTitle and imageDuration, while the font catalog is fetched in the background on first
 * composition. A live preview is drawn from a patched copy of the config. Saving reloads the
 * stored config, writes the attract duration and a new customerAppearance into it, and passes the
 * result to save, with customerTitleStatus given callbacks to set busy and status.
 */
package com.quamebex.kiosk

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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // remember has no keys, so these values come from config on first composition only, and later
    // changes to the config parameter do not reset them.
    var alignment by remember { mutableStateOf(pageTitle(config).optString("alignment", "CENTER")) }
    var color by remember { mutableStateOf(pageTitle(config).optString("color", "#202020")) }
    var fontId by remember { mutableStateOf(pageTitle(config).optJSONObject("font")?.optString("id") ?: "dusha") }
    var fontName by remember { mutableStateOf(pageTitle(config).optJSONObject("font")?.optString("family") ?: "Dusha") }
    var duration by remember { mutableStateOf(imageDuration(config).toString()) }
    var catalog by remember { mutableStateOf(emptyList<JSONObject>()) }
    var dropdown by remember { mutableStateOf(false) }
    var search by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("") }

    // Runs once when the screen enters composition. A response without curated true, or any parse
    // failure such as a missing families array, lands in the catch, leaves catalog empty and sets
    // status, so the dialog then offers only Dusha.
    LaunchedEffect(Unit) {
        try {
            val json = loadFonts()
            if (!json.optBoolean("curated")) error("Curated font list unavailable")
            val families = json.getJSONArray("families")
            catalog = List(families.length()) { index -> families.getJSONObject(index) }
        } catch (e: Exception) {
            status = "Font catalog unavailable. Dusha and the current cached font remain available."
        }
    }

    Text("Customer page titles", style = MaterialTheme.typography.titleLarge)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Chips store the uppercase token; the label shows it title-cased, for example CENTER as
        // Center.
        listOf("LEFT", "CENTER", "RIGHT").forEach { value ->
        FilterChip(
            selected = alignment == value,
            onClick = { alignment = value },
            label = { Text(value.lowercase().replaceFirstChar { it.uppercase() }) }
        )
        }
    }
    OutlinedButton({ dropdown = true }, Modifier.fillMaxWidth().height(56.dp), enabled = !busy) {
        Text("Font: $fontName ▾")
    }
    // Input is uppercased as it is typed, so the check only needs A-F; for example #ff8800 becomes
    // #FF8800 and passes.
    OutlinedTextField(
        color,
        { color = it.uppercase() },
        Modifier.fillMaxWidth(),
        label = { Text("Color (#RRGGBB)") },
        isError = !color.matches(Regex("#[0-9A-F]{6}")),
        singleLine = true
    )
    // The preview is drawn only for a valid color. It uses a copy of config.raw() whose
    // customerAppearance is replaced by just this pageTitle.
    if (color.matches(Regex("#[0-9A-F]{6}"))) {
        CustomerPageTitle(
            "What sounds good?",
            config = KioskConfig(JSONObject(config.raw()).put(
                "customerAppearance",
                JSONObject().put(
                    "pageTitle",
                    JSONObject()
                        .put("alignment", alignment)
                        .put("color", color)
                        .put(
                            "font",
                            if (fontId == "dusha") {
                                JSONObject().put("id", "dusha")
                            } else {
                                // For a non-Dusha choice the preview takes the font object already
                                // in config, or Dusha if there is none. A catalog font picked in
                                // the dialog is not previewed until it has been prepared and
                                // saved.
                                pageTitle(config).optJSONObject("font") ?: JSONObject().put("id", "dusha")
                            }
                        )
                )
            ))
        )
    }

    Text("Attract image duration", style = MaterialTheme.typography.titleLarge)
    OutlinedTextField(
        duration,
        {
            duration = it
        },
        Modifier.fillMaxWidth(),
        label = { Text("Seconds") },
        isError = duration.toIntOrNull() !in 3..120,
        singleLine = true
    )
    Text("Images with a per-item duration keep that override. Videos play to completion.")

    // Save is enabled only when both fields pass the same checks, which is why duration.toInt()
    // below does not have to handle bad input.
    val valid = !busy &&
        color.matches(Regex("#[0-9A-F]{6}")) &&
        duration.toIntOrNull() in 3..120
    Button({
        scope.launch {
            // The status text and two setters are handed over. The busy flag disables both the
            // font button and this button through valid.
            customerTitleStatus(
                "Saving…",
                {
                    busy = it
                },
                {
                    status = it
                }
            ) {
                val font = if (fontId == "dusha") {
                    JSONObject().put("id", "dusha")
                } else {
                    // The prepared font object is stored as is. check throws IllegalStateException
                    // unless sha256 is exactly 64 lowercase hex characters, and getString throws
                    // if the key is missing.
                    prepareFont(fontId).also {
                        check(it.getString("sha256").matches(Regex("[0-9a-f]{64}")))
                    }
                }
                // Builds from the config loaded from context, not from the config parameter.
                // customerUi and attract are created and attached when absent before
                // imageDurationSeconds is written.
                val configuration = JSONObject(KioskConfig.load(context).raw()).apply {
                    val ui = optJSONObject("customerUi") ?: JSONObject().also { put("customerUi", it) }
                    (ui.optJSONObject("attract") ?: JSONObject().also { ui.put("attract", it) }).put("imageDurationSeconds", duration.toInt())
                    // put replaces the whole customerAppearance object, so any keys other than
                    // pageTitle in it are dropped.
                    put(
                        "customerAppearance",
                        JSONObject().put(
                            "pageTitle",
                            JSONObject()
                                .put("alignment", alignment)
                                .put("color", color)
                                .put("font", font)
                        )
                    )
                }
                save(configuration)
                // Reached only if save returns normally; a throw skips this line.
                status = "Saved and reloaded."
            }
        }
    }, Modifier.fillMaxWidth().height(56.dp), enabled = valid) {
        Text(if (busy) "Saving…" else "Save title and image settings")
    }
    if (status.isNotBlank()) Text(status)
    // Dismissing and Done both just close the dialog. search lives outside it, so the filter text
    // persists between openings.
    if (dropdown) {
        AlertDialog(
            { dropdown = false },
            { TextButton({ dropdown = false }) { Text("Done") } },
            title = { Text("Choose title font") },
            text = {
                Column {
                    OutlinedTextField(search, { search = it }, label = { Text("Search") }, singleLine = true)
                    LazyColumn(Modifier.height(360.dp)) {
                        // Dusha is always listed first and is not filtered by search.
                        item { CustomerFontRow("Dusha", null, fontId == "dusha") { fontId = "dusha"; fontName = "Dusha"; dropdown = false } }
                        // Case-insensitive match on family, then grouped by group with Google
                        // Fonts as the default. groupBy keeps first-seen order, and font ids must
                        // be unique because they are used as LazyColumn keys.
                        catalog.filter { it.getString("family").contains(search, true) }.groupBy { it.optString("group", "Google Fonts") }.forEach { (group, families) ->
                            item(key = "group:$group") { CustomerFontGroupHeader(group) }
                            items(
                                families,
                                key = { it.getString("id") }
                            ) { font ->
                                CustomerFontRow(
                                    font.getString("family"),
                                    font.getString("family"),
                                    fontId == font.getString("id")
                                ) {
                                    // Picking a row only records id and name; the font is fetched
                                    // through prepareFont when the settings are saved.
                                    fontId = font.getString("id")
                                    fontName = font.getString("family")
                                    dropdown = false
                                }
                            }
                        }
                    }
                }
            }
        )
    }
}
