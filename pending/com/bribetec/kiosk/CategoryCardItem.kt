/*
 * Renders one category card for each index a lazy grid asks for. The class is itself the
 * item-content lambda handed to the grid, so the grid calls invoke with each index. Each item is
 * read as a JSON object, and its name is fitted into a fixed label box by measuring candidate font
 * sizes. The card then sends taps on to the selection callback.
 */
package com.bribetec.kiosk

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

class CategoryCardItem(
    private val items: List<Any>,
    private val density: Density,
    private val labelStyle: TextStyle,
    private val onSelect: (JSONObject) -> Unit,
    private val config: KioskConfig,
    private val labelWidth: Dp,
    private val measurer: TextMeasurer,
    private val labelHeight: Dp
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie within items, and any element that is not a JSONObject throws here.
        val item = items[index] as JSONObject
        val name = item.optString("name")
        // The label width is rounded to whole pixels because Constraints takes Int values, and it
        // is a remember key so resizing reruns the fit.
        val labelWidthPx = with(density) { labelWidth.roundToPx() }
        // Example: with a configured size of 24, the sizes tried are 24 down to 20; with 20 they
        // are 20, 19 and 18.
        val fontScale = density.fontScale

        // Largest title size, from the configured size down by at most 4 (never below 18), that fits in two lines.
        val dynamicTitleSize = remember(name, labelWidthPx, fontScale, labelStyle) {
            (config.cardTitleSize() downTo maxOf(18, config.cardTitleSize() - 4)).firstOrNull { size ->
                measurer.measure(
                    text = AnnotatedString(name),
                    style = labelStyle.copy(fontSize = size.sp),
                    overflow = TextOverflow.Clip,
                    maxLines = 2,
                    constraints = Constraints(maxWidth = labelWidthPx)
                ).hasVisualOverflow.not()
            } ?: maxOf(18, config.cardTitleSize() - 4)
        }

        // The click action is remembered per callback and item, so recomposition reuses the same
        // instance.
        Card(
            onClick = remember(onSelect, item) { CategorySelectAction(onSelect, item) },
            modifier = Modifier.fillMaxWidth().testTag("category-card-${item.optString("id")}"),
            colors = CardDefaults.cardColors(containerColor = config.color("cardColor").copy(alpha = config.panelOpacity())),
            content = CategoryCardContent(item, labelWidth, labelHeight, name, labelStyle, dynamicTitleSize)
        )
    }
}
