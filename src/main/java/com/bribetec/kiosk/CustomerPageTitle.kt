/*
 * Renders a full-width kiosk title styled from the raw JSON config. The extension functions parse
 * raw() on every call and fall back to an empty object or 12. The composable reads the config from
 * LocalCustomerConfig unless one is passed, then resolves font, color, size and alignment from the
 * pageTitle object.
 */
package com.bribetec.kiosk

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import org.json.JSONObject

val LocalCustomerConfig = staticCompositionLocalOf { KioskConfig() }

/**
 * A missing level yields an empty object, so callers' opt* lookups fall back to their defaults.
 */
fun KioskConfig.pageTitle(): JSONObject {
    return JSONObject(raw()).optJSONObject("customerAppearance")
        ?.optJSONObject("pageTitle")
        ?: JSONObject()
}

fun KioskConfig.imageDuration(): Int {
    return JSONObject(raw()).optJSONObject("customerUi")
        ?.optJSONObject("attract")
        ?.optInt("imageDurationSeconds", 12)
        ?: 12
}

/**
 * Only the exact uppercase strings "LEFT" and "RIGHT" change the alignment; anything else,
 * including lowercase, centers the text.
 */
fun titleAlignment(value: String): TextAlign {
    return when (value) {
        "LEFT" -> TextAlign.Left
        "RIGHT" -> TextAlign.Right
        else -> TextAlign.Center
    }
}

@Composable
fun CustomerPageTitle(
    text: String,
    modifier: Modifier = Modifier,
    config: KioskConfig = LocalCustomerConfig.current,
    fontSize: TextUnit = 32.sp,
) {
    val context = LocalContext.current
    val title = config.pageTitle()
    val font = title.optJSONObject("font") ?: JSONObject().put("id", "dusha")
    val rawConfig = config.raw()
    // Keyed on the raw config string, so the font family is reloaded only when the config text
    // changes.
    val fontFamily = remember(rawConfig) { CustomerFontCache.family(context, font) }
    val fallbackColor = config.color("primaryTextColor")
    // An unparseable title color falls back to the primary text color.
    val titleColor = runCatching { Color(android.graphics.Color.parseColor(title.optString("color", "#202020"))) }.getOrDefault(fallbackColor)
    Text(
        text = text,
        modifier = modifier.fillMaxWidth(),
        color = titleColor,
        fontSize = (fontSize.value * config.pageTitleSize() / 32f).sp,
        fontFamily = fontFamily,
        textAlign = titleAlignment(title.optString("alignment", "CENTER")),
    )
}
