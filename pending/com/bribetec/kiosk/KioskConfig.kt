package com.bribetec.kiosk

import androidx.compose.ui.graphics.Color
import kotlin.math.pow
import org.json.JSONArray
import org.json.JSONObject

class KioskConfig(private val json: JSONObject = JSONObject()) {
    fun platformAppearance(): JSONObject =
        json.optJSONObject("presentation")?.optJSONObject("appearance")
        ?: json.optJSONObject("appearance")
        ?: JSONObject()

    internal fun headerAssetRatio(assetId: String): Float {
        val manifest = json.optJSONObject("presentation")?.optJSONArray("assetManifest") ?: return 1f
        for (index in 0 until manifest.length()) {
            val item = manifest.getJSONObject(index)
            if (item.optString("id") == assetId && item.optInt("width") > 0 && item.optInt("height") > 0) {
                // Width over height, clamped to 0.1–10; a 1200×300 asset gives 4.0. Entries
                // without positive dimensions are skipped.
                return (item.getInt("width").toFloat() / item.getInt("height")).coerceIn(0.1f, 10f)
            }
        }
        return 1f
    }

    fun appearanceSlot(group: String, slot: String): JSONObject =
        platformAppearance().optJSONObject(group)?.optJSONObject(slot)
            ?: JSONObject()

    fun companyName(): String =
        json.optJSONObject("organization")?.optString("name")?.takeIf { it.isNotBlank() }
            ?: json.optJSONObject("labels")?.optString("brand")?.takeIf { it.isNotBlank() }
            ?: "Acme Kiosks"

    fun label(key: String, fallback: String): String =
        json.optJSONObject("text")?.optString(key)?.takeIf { it.isNotBlank() } ?: fallback

    fun color(key: String, screen: String? = null): Color {
        var raw = screen?.let {
            json.optJSONObject("theme")?.optJSONObject("screens")?.optJSONObject(it)?.optString(key)
        }
        // A screen-specific value takes precedence over the theme-wide one.
        raw = raw
            ?: json.optJSONObject("theme")?.optString(key)
        // Only #RRGGBB is accepted; anything else falls back to defaults, then white.
        if (raw != null && !Regex("#[0-9a-fA-F]{6}").matches(raw)) raw = null
        if (raw == null) raw = defaults[key] ?: "#FFFFFF"
        val color = Color(android.graphics.Color.parseColor(raw))
        // Text colours with contrast below 4.5:1 against their background fall back to black or white.
        if (key in setOf("primaryTextColor", "secondaryTextColor", "buttonTextColor")) {
            // Button text is checked against the button background; other text against the screen
            // background.
            val background = if (key == "buttonTextColor") rawColor("buttonBackgroundColor") else rawColor("backgroundColor", screen)
            if (contrast(color, background) < 4.5f) {
                // Picks whichever of black or white contrasts more with that background.
                return if (contrast(Color.Black, background) > contrast(Color.White, background)) Color.Black else Color.White
            }
        }
        return color
    }

    private fun rawColor(key: String, screen: String? = null): Color {
        val raw = (screen?.let {
            json.optJSONObject("theme")?.optJSONObject("screens")?.optJSONObject(it)?.optString(key)
        } ?: json.optJSONObject("theme")?.optString(key))
            ?.takeIf { it.matches(Regex("#[0-9a-fA-F]{6}")) }
            ?: defaults[key] ?: "#FFFFFF"
        return Color(android.graphics.Color.parseColor(raw))
    }

    private fun luminance(color: Color): Float {
        // sRGB channel linearisation and relative luminance weights, as in WCAG.
        fun channel(value: Float) = if (value <= 0.04045f) value / 12.92f else ((value + 0.055f) / 1.055f).toDouble().pow(2.4).toFloat()
        return 0.2126f * channel(color.red) + 0.7152f * channel(color.green) + 0.0722f * channel(color.blue)
    }

    private fun contrast(a: Color, b: Color): Float {
        val left = luminance(a)
        val right = luminance(b)
        // Ranges from 1 to 21; black against white gives 1.05 / 0.05 = 21.
        return (maxOf(left, right) + 0.05f) / (minOf(left, right) + 0.05f)
    }

    /**
     * Clamped to 30–1800 seconds; 10 becomes 30, i.e. 30,000 ms.
     */
    fun inactivityMillis(): Long =
        json.optInt("inactivitySeconds", 180).coerceIn(30, 1800).times(1_000L)

    /**
     * Default 15 s; values outside 3–120 s are clamped.
     */
    fun successMillis(): Long =
        json.optInt("successSeconds", 15).coerceIn(3, 120).times(1_000L)

    fun media(): JSONArray? = json.optJSONArray("media")

    fun raw(): String = json.toString()
}
