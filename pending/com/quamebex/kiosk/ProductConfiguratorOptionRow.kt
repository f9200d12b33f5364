/*
 * Renders one row of modifier tiles as checkboxes in a lazy list item, reading and writing a
 * shared selection list. Each tap hands toggleModifier a copy of the current selection, the tapped
 * id, the ids and max, then replaces the list's contents with its result.
 */
package com.quamebex.kiosk

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.json.JSONObject

private class ProductConfiguratorOptionRow(
    private val row: List<JSONObject>,
    private val config: KioskConfig,
    private val max: Int,
    private val selected: SnapshotStateList<String>,
    private val ids: List<String>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // A max of 1 puts the row in single-choice mode.
        ModifierTileRow(
            row = row,
            columns = modifierColumns(config),
            config = config,
            single = max == 1,
            isSelected = { selected.contains(it) },
            onSelect = { id ->
                val next = toggleModifier(selected.toList(), id, ids, max)
                selected.clear()
                selected.addAll(next)
            },
            checkboxes = true
        )
    }
}
