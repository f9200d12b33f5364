package com.bribetec.kiosk

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Returns the new selection for the given toggle, or the existing selection unchanged when the
 * click is a no-op.
 *
 * A single-select group (maximum == 1) replaces its pick and preserves selections outside the
 * group; otherwise a new pick is only added while the group is below its cap.
 */
fun toggleModifier(
    selected: List<String>,
    id: String,
    group: List<String>,
    maximum: Int,
): List<String> = when {
    // Deselecting is checked first, so a pick can be removed even at the cap, and a single-select
    // pick can be cleared.
    id in selected -> selected - id
    maximum == 1 -> selected.filterNot { it in group } + id  // radio: replace this group's pick, keep others
    else -> if (selected.count { it in group } < maximum) selected + id else selected
}

// One row of selectable modifier tiles; unused columns are filled with spacers.
@Composable
fun ModifierTileRow(
    options: List<JSONObject>,
    columns: Int,
    config: KioskConfig,
    radio: Boolean,
    chosen: (String) -> Boolean,
    onChoose: (String) -> Unit,
    priceAdjustment: Boolean = false,
) {
    Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(10.dp), Alignment.Top) {
        for (option in options) {
            val optionId = option.optString("id"); val selected = chosen(optionId)
            // A missing price object or amount counts as 0.
            val price = option.optJSONObject("price")?.optInt("amount") ?: 0
            Card(onClick = { onChoose(optionId) },
                modifier = Modifier.weight(1f).height(180.dp),
                colors = CardDefaults.cardColors(containerColor = if (selected) Color(0xFFFFE9D2) else Color.White),
                border = BorderStroke(if (selected) 3.dp else 1.dp, if (selected) config.color("primaryColor") else Color.LightGray)) {
                Column(Modifier.fillMaxSize().padding(8.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                    // The indicators are display-only; the card handles the click.
                    if (radio) RadioButton(selected, null, modifier = Modifier.size(28.dp))
                    else Checkbox(selected, null, modifier = Modifier.size(28.dp))
                    // Long names wrap to up to 3 lines instead of being clipped.
                    Text(option.optString("name"),
                        fontSize = if (columns == 6) 20.sp else 24.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = if (columns == 6) 24.sp else 28.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = if (columns == 6) 3 else 3)
                    // A missing, zero or negative price shows no price line.
                    if (price > 0) {
                        // The amount is in cents, so 150 formats as 1.50.
                        val amt = "%.2f".format(price.toDouble() / 100)
                        // "$$amt" is a literal dollar sign before the amount, for example
                        // "+$1.50".
                        Text(if (priceAdjustment) "+$$amt" else "$$amt", fontSize = 20.sp)
                    }
                }
            }
        }
        // Spacers take the unused columns so each tile keeps the width of one column; 3 options
        // with columns = 4 gives one spacer and quarter-width tiles. repeat with a negative count
        // does nothing, so extra options only narrow the tiles.
        repeat(columns - options.size) { Spacer(Modifier.weight(1f)) }
    }
}
