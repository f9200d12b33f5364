/*
 * Reads page-title styling from the kiosk config's raw JSON and draws a full-width Text with it.
 * The config comes from a composition local unless one is passed in. Font, color, size and
 * alignment each fall back to a default when their keys are missing or unusable.
 */
package com.quamebex.kiosk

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
import com.bribetec.kiosk.KioskConfig
import org.json.JSONException
import org.json.JSONObject

/**
 * With no provider above it, readers get a freshly built KioskConfig().
 */
val LocalCustomerConfig = staticCompositionLocalOf { KioskConfig() }

/**
 * A missing customerAppearance or pageTitle object yields an empty object, so callers read their
 * defaults. Parsing raw() itself can still throw.
 */
@Throws(JSONException::class)
fun KioskConfig.pageTitle(): JSONObject = JSONObject(raw()).optJSONObject("customerAppearance")?.optJSONObject("pageTitle") ?: JSONObject()
/**
 * If any object along the path is missing, the duration is 12 seconds.
 */
fun KioskConfig.imageDuration(): Int = JSONObject(raw()).optJSONObject("customerUi")?.optJSONObject("attract")?.optInt("imageDurationSeconds", 12) ?: 12
/**
 * Any value other than exactly LEFT or RIGHT, including lowercase spellings, gives centered text.
 */
fun titleAlignment(value: String): TextAlign = when (value) { "LEFT" -> TextAlign.Left; "RIGHT" -> TextAlign.Right; else -> TextAlign.Center }

@Composable fun CustomerPageTitle(text: String, modifier: Modifier = Modifier, config: KioskConfig = LocalCustomerConfig.current, fontSize: TextUnit = 32.sp) {
    val title = config.pageTitle()
    val font = title.optJSONObject("font") ?: JSONObject().put("id", "dusha")
    val context = androidx.compose.ui.platform.LocalContext.current
    // Keyed on the raw config text, so the family is only rebuilt when that text changes.
    val family = remember(config.raw()) { CustomerFontCache.family(context, font) }
    // A malformed color string makes parseColor throw, and the config's primaryTextColor is used
    // instead.
    val color = runCatching { Color(android.graphics.Color.parseColor(title.optString("color", "#202020"))) }.getOrElse { config.color("primaryTextColor") }
    // Size scales with pageTitleSize relative to 32. For example, 32sp with a size of 40 gives
    // 40sp, and 24sp with 40 gives 30sp.
    Text(text, modifier.fillMaxWidth(), color = color, fontSize = (fontSize.value * config.pageTitleSize() / 32f).sp, fontFamily = family, textAlign = titleAlignment(title.optString("alignment", "CENTER")))
}
