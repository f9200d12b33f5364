/*
 * Renders one row of variation tiles as a single-choice group whose selection is the whole
 * variation object, held in shared state and matched to the tiles by its id string.
 */
package com.quamebex.kiosk

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class ProductConfiguratorVariationRow(
    private val row: List<JSONObject>,
    private val config: KioskConfig,
    private val variation: MutableState<JSONObject?>,
    private val variations: List<JSONObject>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        ModifierTileRow(
            row = row,
            columns = modifierColumns(config),
            config = config,
            single = true,
            isSelected = { variation.value?.optString("id") == it },
            onSelect = { id ->
                variation.value = variations.firstOrNull { it.optString("id") == id }
            }
        )
    }
}
