/*
 * Renders one catalog item from JSON as a vertical card with an image, a bold name and a "From"
 * price line. Title size and secondary text colour are read from configState.value, so the card
 * recomposes when the config changes.
 */
package com.quamebex.kiosk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import org.json.JSONObject

@Composable
fun ColumnScope.ProductCard(
    item: JSONObject,
    configState: MutableState<KioskConfig>
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // A missing "imageUrl" key gives optString's empty-string default.
        SquareImage(item.optString("imageUrl"), Modifier.fillMaxWidth().height(182.dp))
        // The line height is the title size plus 4, so a title size of 18 gives 22 sp; long names
        // stop at two lines.
        Text(
            item.optString("name"),
            modifier = Modifier.padding(horizontal = 12.dp),
            fontSize = cardTitleSize(configState.value).sp,
            fontWeight = FontWeight.Bold,
            lineHeight = (cardTitleSize(configState.value) + 4).sp,
            maxLines = 2
        )
        // Cheapest variation price; 0 when no variation carries a price.
        val minPrice = item.optJSONArray("variations")?.objects()?.mapNotNull {
            // A price object without "amount" counts as 0 through optInt's default, and amounts
            // 450 and 300 give 300.
            it.optJSONObject("price")?.optInt("amount")
        }?.minOrNull() ?: 0
        Text(
            "From ${money(minPrice)}",
            modifier = Modifier.padding(horizontal = 12.dp),
            color = configState.value.color("secondaryTextColor")
        )
    }
}
