/*
 * Shows an operator form for the primary button colors and the content panel color and opacity,
 * with starting values read from the kiosk config's raw JSON. Each field edits local Compose
 * state. ColorEntry uppercases input, flags anything that is not in #RRGGBB form and shows a
 * preview swatch for valid values. Save is enabled only when all three colors pass the same
 * pattern. It then runs the supplied suspend callback in a coroutine, sets busy while it runs and
 * reports the outcome in a message line.
 */
package com.quamebex.kiosk

import android.graphics.Color as AndroidColor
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.bribetec.kiosk.KioskConfig
import com.bribetec.kiosk.OperatorSection
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun CustomerControlSettings(config: KioskConfig, save: suspend (JSONObject) -> Unit) {
    val theme = JSONObject(config.raw()).optJSONObject("theme") ?: JSONObject()
    val panel = JSONObject(config.raw()).optJSONObject("customerAppearance")?.optJSONObject("contentPanel") ?: JSONObject()
    // remember has no keys, so these values are read from config only on first composition and
    // later config changes do not reset the fields.
    var buttonBg by remember { mutableStateOf(theme.optString("buttonBackgroundColor", "#FF7A00")) }
    var buttonText by remember { mutableStateOf(theme.optString("buttonTextColor", "#FFFFFF")) }
    var panelColor by remember { mutableStateOf(panel.optString("color", "#FFFFFF")) }
    // Stored as a Float because the Slider needs one, and defaults to 60 when the key is absent.
    var opacity by remember { mutableStateOf(panel.optInt("opacity", 60).toFloat()) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // matches needs the whole string to fit, so "#ff7a00" passes while "FF7A00" and "#FFF" fail.
    fun valid(value: String) = Regex("#[0-9A-Fa-f]{6}").matches(value)

    OperatorSection("Primary Buttons / Content Panels") {
        Text("Primary Buttons", style = MaterialTheme.typography.titleMedium)
        ColorEntry("Primary Button Background Color", buttonBg) { buttonBg = it }
        ColorEntry("Primary Button Text Color", buttonText) { buttonText = it }
        Text("Text contrast is adjusted when needed for readability.", style = MaterialTheme.typography.bodySmall)
        Text("Content Panels", style = MaterialTheme.typography.titleMedium)
        ColorEntry("Content Panel Background Color", panelColor) { panelColor = it }
        Text("Content Panel Opacity: ${opacity.toInt()}%")
        // With 99 steps the slider has 101 stops, one for each whole percent from 0 to 100.
        Slider(value = opacity, onValueChange = { opacity = it }, valueRange = 0f..100f, steps = 99, enabled = !busy)
        Text("One panel style for product details, confirmation and relevant information blocks.")
        val allValid = listOf(buttonBg, buttonText, panelColor).all { valid(it) }
        Button(
            enabled = !busy && allValid,
            modifier = Modifier.fillMaxWidth().height(56.dp),
            onClick = {
                scope.launch {
                    // Set inside the coroutine so that Save and the slider stay disabled until the
                    // callback returns or throws.
                    busy = true
                    try {
                        // The opacity value is already whole at slider stops, and toInt drops any
                        // fraction.
                        save(
                            JSONObject()
                                .put("primaryButtons", JSONObject().put("backgroundColor", buttonBg).put("textColor", buttonText))
                                .put("contentPanel", JSONObject().put("color", panelColor).put("opacity", opacity.toInt()))
                        )
                        message = "Saved on backend. Applies at the next customer session."
                    } catch (_: Exception) {
                        // Any Exception thrown by save lands here, and the fields keep their
                        // edited values.
                        message = "Not saved. Previous settings retained."
                    } finally {
                        // Runs on both success and failure, so the controls are always re-enabled.
                        busy = false
                    }
                }
            }
        ) { Text("Save Primary Buttons & Content Panels") }
        if (message.isNotBlank()) Text(message)
    }
}

@Composable
private fun ColorEntry(label: String, value: String, onChange: (String) -> Unit) {
    // Uses the same pattern as the Save gate, so the error state matches whether saving is
    // allowed.
    val invalid = !Regex("#[0-9A-Fa-f]{6}").matches(value)
    // Typing "#ff7a00" is stored as "#FF7A00". The hint text is shown whether or not the value is
    // valid.
    OutlinedTextField(
        value = value,
        onValueChange = { onChange(it.uppercase()) },
        label = { Text(label) },
        singleLine = true,
        isError = invalid,
        supportingText = { Text("Exact 6-digit hexadecimal color required") },
        modifier = Modifier.fillMaxWidth()
    )
    // Preview swatch of the entered color
    if (!invalid) Box(Modifier.fillMaxWidth().height(24.dp).background(Color(AndroidColor.parseColor(value))))
}
