/*
 * Builds a product configuration screen from a product JSON object and hands a CartLine to onAdd
 * when the add button is pressed. The chosen variation, selected modifier ids and quantity are
 * remembered per product, so passing a different product resets all three. Each recomposition
 * reads the JSON again to work out the unit price and whether every modifier group's selection
 * count fits its limits. The add button is enabled only when a variation is chosen and every group
 * passes.
 */
package com.bribetec.kiosk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

/**
 * Formats an amount in cents as dollars with two decimals, for example 1250 becomes "$12.50".
 */
private fun cents(value: Int) = "$" + String.format("%.2f", value / 100.0)

/**
 * Returns the array's elements in index order; getJSONObject throws if an element is not an
 * object.
 */
private fun JSONArray.asObjects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

@Composable
fun ColumnScope.ProductConfigurator(product: JSONObject?, config: KioskConfig, onAdd: (CartLine) -> Unit) {
    // A null product renders nothing, including the add button.
    if (product == null) return
    val variations = product.optJSONArray("variations")?.asObjects().orEmpty()
    val allModifierLists = product.optJSONArray("modifierLists")?.asObjects().orEmpty()
    // Defaults to the first variation, or to null when there are none, which keeps the add button
    // disabled.
    val selectedVariation = remember(product) { mutableStateOf(variations.firstOrNull()) }
    // One flat list holds the selected ids from all modifier groups; each group's share is found
    // by matching against that group's ids.
    val selectedModifiers = remember(product) { mutableStateListOf<String>() }
    val quantity = remember(product) { mutableIntStateOf(1) }

    val modifiers = allModifierLists.flatMap { it.optJSONArray("modifiers")?.asObjects().orEmpty() }
    val selected = modifiers.filter { selectedModifiers.contains(it.optString("id")) }
    // A missing price counts as 0. For example, a 500 variation with two selected 75 modifiers
    // gives 650.
    val unitPrice = (selectedVariation.value?.optJSONObject("price")?.optInt("amount") ?: 0) + selected.sumOf { it.optJSONObject("price")?.optInt("amount") ?: 0 }
    // Every modifier group needs a selection count within its min..max range.
    val valid = allModifierLists.all { group ->
        val groupModifiers = group.optJSONArray("modifiers")?.asObjects().orEmpty()
        val ids = groupModifiers.map { it.optString("id") }
        val count = selectedModifiers.count { it in ids }
        // A missing "min" reads as 0 and a missing "max" as 99, so a group with neither always
        // passes.
        count >= group.optInt("min") && count <= group.optInt("max", 99)
    }

    CustomerContentPanel(modifier = Modifier.weight(1f).fillMaxWidth()) {
        LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            item {
                KioskImage(product.optString("imageUrl"), Modifier.fillMaxWidth().height(230.dp))
                Text(product.optString("name"), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
                product.optString("description").takeIf { it.isNotBlank() }?.let {
                    Text(it, fontSize = 24.sp, lineHeight = 30.sp)
                }
            }
            item { Text(config.label("chooseSize", "Choose your size"), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold) }
            variations.chunked(config.modifierColumns()).forEach { columns ->
                item {
                    // Sizes are matched by id; if no variation has the tapped id, the selection
                    // becomes null and adding is disabled.
                    ModifierTileRow(columns, config.modifierColumns(), config, true, { selectedVariation.value?.optString("id") == it }, { selectedVariation.value = variations.firstOrNull { variation -> variation.optString("id") == it } })
                }
            }
            allModifierLists.forEach { group ->
                val groupModifiers = group.optJSONArray("modifiers")?.asObjects().orEmpty()
                // Recomputes the same ids and count as the validity check, so the header's count
                // agrees with what gates the button.
                val ids = groupModifiers.map { it.optString("id") }
                val count = selectedModifiers.count { it in ids }
                val min = group.optInt("min")
                val max = group.optInt("max", 99)
                item {
                    val rule = if (min > 0) config.label("required", "REQUIRED") else config.label("optional", "OPTIONAL")
                    // For example, min 1 and max 1 gives "Choose 1", min 1 and max 3 gives "Choose
                    // 1–3", and min 0 and max 2 gives "Choose up to 2".
                    val range = when {
                        min == max -> "Choose $min"
                        min > 0 -> "Choose $min–$max"
                        else -> "Choose up to $max"
                    }
                    // The header uses the error colour while the group has fewer selections than
                    // its minimum.
                    Text("$rule · $range · $count selected", color = config.color(if (count < min) "errorColor" else "secondaryTextColor"), fontSize = 21.sp, lineHeight = 27.sp)
                }
                groupModifiers.chunked(config.modifierColumns()).forEach { columns ->
                    item {
                        ModifierTileRow(columns, config.modifierColumns(), config, max == 1, selectedModifiers::contains, {
                            // toggleModifier receives a snapshot of the selection, the tapped id,
                            // this group's ids and its max. Its result replaces the contents of
                            // the same state list.
                            val next = toggleModifier(selectedModifiers.toList(), it, ids, max)
                            selectedModifiers.clear()
                            selectedModifiers.addAll(next)
                        }, true)
                    }
                }
            }
            item {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                    // Quantity stays between 1 and 20 because each button only acts inside that
                    // range.
                    OutlinedButton(onClick = { if (quantity.intValue > 1) quantity.intValue -= 1 }) { Icon(CustomerIcons.Remove, null) }
                    Text(quantity.intValue.toString(), modifier = Modifier.padding(16.dp), style = MaterialTheme.typography.titleLarge)
                    OutlinedButton(onClick = { if (quantity.intValue < 20) quantity.intValue += 1 }) { Icon(CustomerIcons.Add, null) }
                }
            }
        }
    }
    // Nothing is sent when no variation is chosen. The unit price passed to CartLine is not
    // multiplied by quantity.
    CustomerPrimaryButton(
        onClick = {
            selectedVariation.value?.let { variation ->
                onAdd(CartLine(product.optString("id"), variation.optString("id"), product.optString("name") + " · " + variation.optString("name"), unitPrice, selectedModifiers.toList(), selected.map { it.optString("name") }, quantity.intValue))
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = selectedVariation.value != null && valid
    ) {
        // Shows the line total, for example a unit price of 650 at quantity 3 reads "$19.50".
        Text(config.label("addToCart", "Add to Cart") + " · " + cents(unitPrice * quantity.intValue))
    }
}
