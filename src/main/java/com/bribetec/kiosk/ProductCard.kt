/*
 * Draws a product tile from a JSON item: a cropped full-width image, the bold name limited to two
 * lines, and a "From" price that is the cheapest variation amount. Title size and the secondary
 * text color come from the kiosk config.
 */
package com.bribetec.kiosk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.layout.ContentScale
import org.json.JSONObject

@Composable
internal fun ProductCard(item: JSONObject, config: MutableState<KioskConfig>) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        SquareImage(item.optString("imageUrl"), Modifier.fillMaxWidth().height(182.dp))
        // Line height is the configured title size plus 4, so a title size of 20 gets 24 sp
        // between its two lines.
        Text(
            item.optString("name"),
            modifier = Modifier.padding(horizontal = 12.dp),
            fontSize = config.value.cardTitleSize().sp,
            fontWeight = FontWeight.Bold,
            lineHeight = (config.value.cardTitleSize() + 4).sp,
            maxLines = 2
        )

        // Variations with no price object are skipped, a price without an amount counts as 0, and
        // an absent or fully unpriced list falls back to 0; amounts 450 and 300 show From
        // money(300).
        val fromPrice = item.optJSONArray("variations")?.objects()?.mapNotNull {
            val price = it.optJSONObject("price") ?: return@mapNotNull null
            price.optInt("amount")
        }?.minOrNull() ?: 0
        Text("From ${money(fromPrice)}", modifier = Modifier.padding(horizontal = 12.dp), color = config.value.color("secondaryTextColor"))
    }
}

@Composable
private fun SquareImage(url: String, modifier: Modifier = Modifier) = KioskImage(url, modifier, ContentScale.Crop)
