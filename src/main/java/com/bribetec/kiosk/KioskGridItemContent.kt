/*
 * Renders one lazy-grid product card: the item at the given index becomes a clickable card whose
 * height and translucent background come from the kiosk config, and whose click passes the item
 * with the selected and screen states to SelectProductAction.
 */
package com.bribetec.kiosk

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class KioskGridItemContent(
    private val items: List<JSONObject>,
    private val selectedState: MutableState<JSONObject?>,
    private val screenState: MutableState<String>,
    private val configState: MutableState<KioskConfig>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        // Remembered per item, so the action is rebuilt only when a different item fills this
        // slot.
        val click = remember(item) { SelectProductAction(item, selectedState, screenState) }
        // Height grows with title size, for example 20 gives 235 + 60 = 295 dp.
        Card(
            onClick = click,
            modifier = Modifier
                .fillMaxWidth()
                .height((235 + configState.value.cardTitleSize() * 3).dp),
            colors = CardDefaults.cardColors(
                containerColor = configState.value.color("cardColor").copy(alpha = configState.value.panelOpacity())
            ),
            content = {
                ProductCard(item, configState)
            }
        )
    }
}
