/*
 * Shows an operator form for the primary-button colors and the content panel's color and opacity,
 * starting from the kiosk config JSON, and hands an override JSON to the supplied suspend `save`
 * callback. The edited values are local Compose state, set once through `remember`. `ColorEntry`
 * edits each hex string and shows a swatch when the string passes the `#RRGGBB` check. Save is
 * enabled only while all three strings pass and no save is running; it runs in a coroutine and
 * reports the outcome in a status line.
 */
package com.bribetec.kiosk

import android.graphics.Color
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun CustomerControlSettings(
    config: KioskConfig,
    save: suspend (JSONObject) -> Unit
) {
    // The config is parsed again on every recomposition, but the `remember` blocks use it only on
    // first composition, so edits in progress are not overwritten.
    val raw = JSONObject(config.raw())
    val theme = raw.optJSONObject("theme") ?: JSONObject()
    // If `customerAppearance` or `contentPanel` is absent, `panel` is an empty object and the
    // defaults below apply.
    val appearance = raw.optJSONObject("customerAppearance")
    val panel = appearance?.optJSONObject("contentPanel") ?: JSONObject()
    var buttonBackground by remember {
        mutableStateOf(theme.optString("buttonBackgroundColor", "#FF7A00"))
    }
    var buttonText by remember {
        mutableStateOf(theme.optString("buttonTextColor", "#FFFFFF"))
    }
    var panelColor by remember {
        mutableStateOf(panel.optString("color", "#FFFFFF"))
    }
    var opacity by remember {
        // Kept as a Float for the Slider; an absent or non-numeric opacity gives 60.
        mutableStateOf(panel.optInt("opacity", 60).toFloat())
    }
    var busy by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    OperatorSection("Primary Buttons / Content Panels") {
        Text("Primary Buttons", style = MaterialTheme.typography.titleMedium)
        ColorEntry("Primary Button Background Color", buttonBackground) {
            buttonBackground = it
        }
        ColorEntry("Primary Button Text Color", buttonText) { buttonText = it }

        Text(
            "Text contrast is adjusted when needed for readability.",
            style = MaterialTheme.typography.bodySmall
        )

        Text("Content Panels", style = MaterialTheme.typography.titleMedium)

        ColorEntry(
            "Content Panel Background Color",
            panelColor
        ) { panelColor = it }

        Text("Content Panel Opacity: ${opacity.toInt()}%")

        // With 99 steps over 0..100 the slider has 101 positions, one per whole percent, so
        // `toInt()` when saving loses nothing.
        Slider(
            value = opacity,
            onValueChange = { opacity = it },
            enabled = !busy,
            valueRange = 0f..100f,
            steps = 99
        )

        Text(
            "One panel style for product details, confirmation and relevant information blocks."
        )
        // Recomputed on each recomposition; including `busy` keeps Save disabled while a save is
        // in flight, blocking a second submit.
        val valid = !busy &&
                buttonBackground.isValidHex() &&
                buttonText.isValidHex() &&
                panelColor.isValidHex()

        Button(
            onClick = {
                scope.launch {
                    busy = true
                    try {
                        // The override uses the keys `primaryButtons` and `contentPanel`, while
                        // the initial values are read from `theme` and `customerAppearance`.
                        val override = JSONObject()
                            .put(
                                "primaryButtons",
                                JSONObject()
                                    .put("backgroundColor", buttonBackground)
                                    .put("textColor", buttonText)
                            )
                            .put(
                                "contentPanel",
                                JSONObject()
                                    .put("color", panelColor)
                                    .put("opacity", opacity.toInt())
                            )

                        save(override)
                        status = "Saved on backend. Applies at the next customer session."
                    } catch (e: Exception) {
                        // Any exception from building the JSON or from `save` lands here, so the
                        // form keeps the user's entries and only the status changes.
                        status = "Not saved. Previous settings retained."
                    } finally {
                        // Runs on success and failure alike, so the slider and Save become usable
                        // again.
                        busy = false
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            enabled = valid
        ) {
            Text("Save")
        }

        if (status.isNotBlank()) {
            Text(status)
        }
    }
}

@Composable
private fun ColorEntry(
    label: String,
    value: String,
    onValueChange: (String) -> Unit
) {
    val valid = value.isValidHex()

    OutlinedTextField(
        value = value,
        onValueChange = { onValueChange(it.uppercase()) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        supportingText = { Text("Format: #RRGGBB") },
        isError = !valid,
        singleLine = true
    )

    // Preview swatch only once the value parses as a color
    if (valid) {
        // Reached only when the value matched the pattern, so `parseColor` is never given a
        // malformed string here.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(24.dp)
                .background(
                    androidx.compose.ui.graphics.Color(
                        Color.parseColor(value)
                    )
                )
        )
    }
}

/**
 * `matches` needs the whole string to fit, so "#FFF" and "#FF7A00AA" are both rejected.
 */
private fun String.isValidHex(): Boolean =
    this.matches(Regex("#[0-9A-Fa-f]{6}"))
