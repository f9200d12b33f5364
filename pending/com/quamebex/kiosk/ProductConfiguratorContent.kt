/*
 * Builds the scrolling product configuration screen: a product header, an options header, rows of
 * variations, then for each modifier group a header followed by rows of its options, and finally a
 * quantity control. Variations and modifiers are both split into rows of modifierColumns(config)
 * items. The chosen variation, the selected option ids and the quantity are state objects owned by
 * the caller and handed down to the child composables.
 */
package com.quamebex.kiosk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
private fun ColumnScope.ProductConfiguratorContent(
    item: JSONObject,
    config: KioskConfig,
    variations: List<JSONObject>,
    variationState: MutableState<JSONObject>,
    lists: List<JSONObject>,
    selected: SnapshotStateList<String>,
    quantityState: MutableIntState
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item { ProductHeader(item) }
        item { ProductOptionsHeader(config) }
        variations
            .chunked(modifierColumns(config))
            .forEach { chunk ->
                item { VariationRow(chunk, config, variationState, variations) }
            }
        lists.forEach { list ->
            val modifiers = list.optJSONArray("modifiers")?.asObjects().orEmpty()
            val optionIds = modifiers.map { it.optString("id") }
            // Number of currently selected options that belong to this group
            val selectedCount = selected.count { id -> optionIds.contains(id) }
            // optInt falls back to 0 here and to 99 on the next line when the key is absent.
            val min = list.optInt("min")
            val max = list.optInt("max", 99)
            item {
                ModifierGroupHeader(
                    list = list,
                    min = min,
                    config = config,
                    max = max,
                    selectedCount = selectedCount
                )
            }
            modifiers
                .chunked(modifierColumns(config))
                .forEach { chunk ->
                    item {
                        ModifierOptionRow(
                            modifiers = chunk,
                            config = config,
                            max = max,
                            selected = selected,
                            optionIds = optionIds
                        )
                    }
                }
        }
        item { QuantityControl(quantityState) }
    }
}
