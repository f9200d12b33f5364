/*
 * Draws a product group's heading: its bold name, then one line saying whether a choice is
 * required, how many items may be picked and how many are picked now.
 */
package com.quamebex.kiosk

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.bribetec.kiosk.KioskConfig
import org.json.JSONObject

private class ProductConfiguratorHeader(
    private val item: JSONObject,
    private val min: Int,
    private val config: KioskConfig,
    private val max: Int,
    private val count: Int
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Text(
            item.optString("name"),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold
        )
        val requirement = if (min > 0) config.label("required", "REQUIRED") else config.label("optional", "OPTIONAL")
        // Min 2 and max 2 gives Choose 2, min 1 and max 3 gives Choose 1–3, and min 0 and max 4
        // gives Choose up to 4.
        val selection = when {
            min == max -> "Choose $min"
            min > 0 -> "Choose $min–$max"
            else -> "Choose up to $max"
        }
        // The line uses the error colour while fewer than min are selected, such as 1 of a
        // required 2.
        Text(
            "$requirement · $selection · $count selected",
            color = config.color(if (count < min) "errorColor" else "secondaryTextColor"),
            fontSize = 21.sp,
            lineHeight = 27.sp
        )
    }
}
