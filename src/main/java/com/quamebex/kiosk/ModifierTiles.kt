/*
 * Renders one row of tappable modifier tiles and computes the selection that a tap produces. Each
 * tile reads its id, name and price from JSON, asks the caller whether that id is chosen, and
 * reports taps through onChoose, so the caller owns the selection. toggleModifier derives a new
 * selection list from a tapped id, its group and the group's maximum. Trailing spacers keep every
 * tile the same width when a row has fewer options than columns.
 */
package com.quamebex.kiosk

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
import com.bribetec.kiosk.KioskConfig
import org.json.JSONObject

// Deselects a chosen id; with a maximum of one, a new pick replaces the group's current one,
// otherwise it is added only while the group is below its maximum.
fun toggleModifier(selected: List<String>, id: String, group: List<String>, maximum: Int): List<String> = when {
    id in selected -> selected - id
    // Example: selected [a, x], group [a, b], maximum 1; tapping b gives [x, b].
    maximum == 1 -> selected.filterNot { it in group } + id
    // Example: maximum 2 with a and b of the group already selected; tapping c, also in the group,
    // leaves the list unchanged through the else branch.
    selected.count { it in group } < maximum -> selected + id
    else -> selected
}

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
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        options.forEach { option ->
            val id = option.optString("id")
            // The tile keeps no state of its own, so its highlight follows the caller's answer on
            // each recomposition.
            val selected = chosen(id)
            // Amounts are in cents, and a missing price object or amount gives 0, which hides the
            // price text below.
            val amount = option.optJSONObject("price")?.optInt("amount") ?: 0
            Card(
                onClick = { onChoose(id) },
                modifier = Modifier.weight(1f).height(180.dp),
                colors = CardDefaults.cardColors(
                    containerColor = if (selected) Color(0xFFFFE9D2) else Color.White,
                ),
                border = BorderStroke(if (selected) 3.dp else 1.dp, if (selected) config.color("primaryColor") else Color.LightGray),
            ) {
                Column(
                    Modifier.fillMaxSize().padding(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    // A null click handler makes the radio or checkbox display-only, so taps reach
                    // the Card's onClick instead.
                    if (radio) RadioButton(selected = selected, onClick = null, modifier = Modifier.size(28.dp))
                    else Checkbox(checked = selected, onCheckedChange = null, modifier = Modifier.size(28.dp))
                    Text(
                        option.optString("name"),
                        fontSize = if (columns == 6) 20.sp else 24.sp,
                        lineHeight = if (columns == 6) 24.sp else 28.sp,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 3,
                    )
                    // Example: amount 250 with priceAdjustment set shows "+$2.50", and without it
                    // shows "$2.50".
                    if (amount > 0) Text(
                        "${if (priceAdjustment) "+$" else "$"}%.2f".format(amount / 100.0),
                        fontSize = 20.sp,
                    )
                }
            }
        }
        // Each empty slot gets an equal weight, so each tile keeps 1/columns of the width; a zero
        // or negative count adds nothing.
        repeat(columns - options.size) { Spacer(Modifier.weight(1f)) }
    }
}
