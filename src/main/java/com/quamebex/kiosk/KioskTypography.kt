/*
 * Reads kiosk display settings from the stored config's JSON and offers a Compose screen to edit
 * them. Each getter parses the raw config text, looks under the customerAppearance object, falls
 * back to a default when a section or key is absent, and clamps the value into a fixed range. The
 * settings screen seeds its editable state from those getters and checks the two text sizes
 * against the same ranges on Save. It then hands a new JSON object to the caller's suspend save
 * function inside a coroutine, and a busy flag disables the buttons until that finishes.
 */
package com.quamebex.kiosk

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
import com.bribetec.kiosk.KioskConfig
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Parses raw() again on every call; a missing or non-object customerAppearance gives an empty
 * object, so the getters below can chain without a null check at this level.
 */
private fun KioskConfig.appearance(): JSONObject = JSONObject(raw())
    .optJSONObject(
        "customerAppearance"
    )
    ?: JSONObject()

/**
 * A missing typography section falls through to 32 through the elvis; a present value is clamped,
 * so 80 reads back as 64 and 10 as 24.
 */
fun KioskConfig.pageTitleSize() = appearance()
    .optJSONObject(
        "typography"
    )?.optInt(
        "pageTitleSizeSp",
        32
    )
    ?.coerceIn(
        24,
        64
    ) ?: 32

/**
 * Follows the page title pattern with a default of 22 and a range of 18..36, so a stored 40 reads
 * back as 36.
 */
fun KioskConfig.cardTitleSize() = appearance()
    .optJSONObject(
        "typography"
    )?.optInt(
        "cardTitleSizeSp",
        22
    )
    ?.coerceIn(
        18,
        36
    ) ?: 22

/**
 * Defaults to 5 and is clamped to 2..6, the same range as the column buttons on the settings
 * screen.
 */
fun KioskConfig.modifierColumns() = appearance()
    .optJSONObject(
        "modifierGrid"
    )?.optInt(
        "columns",
        5
    )
    ?.coerceIn(
        2,
        6
    ) ?: 5

@Composable
fun KioskTypographySettings(
    config: KioskConfig,
    save: suspend (JSONObject) -> Unit
) {
    // This scope is cancelled when the composable leaves the composition, which also cancels a
    // save still in progress.
    val scope = rememberCoroutineScope()
    // Field states reset whenever the stored config changes.
    var title by remember(
        config.raw()
    ) {
        mutableStateOf(
            config.pageTitleSize()
                .toString()
        )
    }
    var card by remember(
        config.raw()
    ) {
        mutableStateOf(
            config.cardTitleSize()
                .toString()
        )
    }
    var columns by remember(
        config.raw()
    ) {
        mutableStateOf(
            config.modifierColumns()
        )
    }
    // Unlike the fields above, message and busy are not keyed on the config, so a status line
    // stays after the config reloads.
    var message by remember {
        mutableStateOf("")
    }
    var busy by remember {
        mutableStateOf(false)
    }
    Column(
        verticalArrangement =
            Arrangement.spacedBy(
                12.dp
            ),
        horizontalAlignment =
            Alignment.Start
    ) {
        Text(
            "Typography / Modifier Grid",
            style =
                MaterialTheme.typography.titleLarge
        )
        // Text is kept exactly as typed and nothing is parsed until Save, so non-numeric input is
        // accepted here.
        OutlinedTextField(
            title,
            {
                title = it
            },
            Modifier.fillMaxWidth(),
            label = {
                Text("Page title size (24-64)")
            },
            singleLine = true
        )
        OutlinedTextField(
            card,
            {
                card = it
            },
            Modifier.fillMaxWidth(),
            label = {
                Text("Card title size (18-36)")
            },
            singleLine = true
        )
        Text(
            "Modifier / size columns: $columns"
        )
        Row(
            horizontalArrangement =
                Arrangement.spacedBy(
                    8.dp
                )
        ) {
            (2..6).forEach { n ->
                OutlinedButton(
                    onClick = {
                        columns = n
                    },
                    enabled = !busy
                ) {
                    // A check mark flags the button that matches the current column choice.
                    Text(
                        if (n == columns) "\u2713 $n" else "$n"
                    )
                }
            }
        }
        Button(
            onClick = {
                val t = title.toIntOrNull()
                val c = card.toIntOrNull()
                if (
                    t == null ||
                    t !in 24..64 ||
                    c == null ||
                    c !in 18..36
                ) {
                    // Any size that fails to parse or falls outside its range, such as 70 for the
                    // page title, stops the save here. Columns need no check because only 2..6 can
                    // be picked.
                    message =
                        "Enter sizes within the displayed ranges."
                    return@Button
                }
                scope.launch {
                    // Busy is set inside the coroutine, so the buttons disable once it starts
                    // running.
                    busy = true
                    try {
                        // The payload holds only the typography and modifierGrid sections, built
                        // from the checked t and c and the current column choice.
                        save(
                            JSONObject()
                                .put(
                                    "typography",
                                    JSONObject()
                                        .put(
                                            "pageTitleSizeSp",
                                            t
                                        )
                                        .put(
                                            "cardTitleSizeSp",
                                            c
                                        )
                                )
                                .put(
                                    "modifierGrid",
                                    JSONObject()
                                        .put(
                                            "columns",
                                            columns
                                        )
                                )
                        )
                        message =
                            "Saved. Applies to the next customer session."
                    } catch (e: Exception) {
                        // Any exception from save becomes this generic message, and the exception
                        // itself is dropped.
                        message =
                            "Could not save settings."
                    } finally {
                        // Clearing busy in finally re-enables the buttons whether the save
                        // succeeded or threw.
                        busy = false
                    }
                }
            },
            Modifier
                .fillMaxWidth()
                .height(56.dp),
            enabled = !busy
        ) {
            Text("Save")
        }
        if (
            message.isNotBlank()
        ) {
            Text(message)
        }
    }
}
