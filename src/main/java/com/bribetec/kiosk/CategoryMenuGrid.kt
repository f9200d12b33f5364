/*
 * Lays out category JSON objects as a fixed-column grid of tappable cards whose titles shrink to
 * fit. CategoryMenuGrid picks the column count from the available width. It derives a shared tile
 * width, minimum height and title style from config.cardTitleSize() and hands them, with one
 * TextMeasurer, to every KioskCategoryTile. Each tile measures its title to choose a font size,
 * and a tap goes through CategoryTapAction, which reports the category's id to onSelect.
 */
package com.bribetec.kiosk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import org.json.JSONObject

@Composable
fun CategoryMenuGrid(
    categories: List<JSONObject>,
    config: KioskConfig,
    modifier: Modifier = Modifier,
    onSelect: (String) -> Unit
) {
    BoxWithConstraints(
        modifier = modifier.fillMaxWidth()
    ) {
        // Width breakpoints: below 420dp gives two columns, below 600dp gives three, otherwise
        // four.
        val columns = when {
            maxWidth < 420.dp -> 2
            maxWidth < 600.dp -> 3
            else -> 4
        }
        val spacing = 16.dp
        // Removes the gaps between columns, splits the rest evenly, then takes off 24dp to match
        // the tile's 12dp padding on each side; 500dp wide gives 3 columns and (500 − 32) / 3 − 24
        // = 132dp, floored at 1dp so it never reaches zero or below.
        val tileWidth = ((maxWidth - spacing * (columns - 1)) / columns - 24.dp).coerceAtLeast(1.dp)
        val density = LocalDensity.current
        // Two lines at the enlarged title size, converted from sp so it follows the font scale; a
        // cardTitleSize of 14 at scale 1 gives 20dp × 2 = 40dp.
        val maxTitleTwoLineHeight = with(density) {
            (config.cardTitleSize() + 6).sp.toDp() * 2
        }
        // Becomes each tile box's minimum height, applied before its 12dp padding, so the padding
        // counts inside it.
        val tileHeight = maxTitleTwoLineHeight + 8.dp
        // One measurer is shared by all tiles for their font-size searches.
        val textMeasurer = rememberTextMeasurer()
        // Every tile replaces this fontSize with its chosen size; includeFontPadding = false drops
        // the platform's extra space above and below the glyphs.
        val titleStyle = MaterialTheme.typography.titleLarge.copy(
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            fontSize = (config.cardTitleSize() + 6).sp,
            platformStyle = PlatformTextStyle(includeFontPadding = false)
        )
        LazyVerticalGrid(
            columns = GridCells.Fixed(columns),
            modifier = Modifier
                .fillMaxSize()
                .testTag("category-grid"),
            contentPadding = PaddingValues(top = 8.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(spacing),
            horizontalArrangement = Arrangement.spacedBy(spacing)
        ) {
            // Items are keyed by "id", so ids must be unique across the list, since
            // LazyVerticalGrid rejects duplicate keys.
            items(
                count = categories.size,
                key = { index -> categories[index].optString("id") }
            ) { index ->
                val category = categories[index]
                val title = category.optString("title")
                // Both width arguments get tileWidth, so the size search measures at the same
                // width the Text is drawn at.
                KioskCategoryTile(
                    title = title,
                    onTap = CategoryTapAction(onSelect, category),
                    titleFontSizeSp = config.cardTitleSize().sp,
                    titleMinHeight = tileHeight,
                    tileWidth = tileWidth,
                    modifier = Modifier.fillMaxWidth(),
                    maxTwoLineTitleWidth = tileWidth,
                    textMeasurer = textMeasurer,
                    titleTextStyle = titleStyle
                )
            }
        }
    }
}

/**
 * One category tile: the title, shrunk from titleFontSizeSp by at most 4 sp until it fits in two
 * lines of maxTwoLineTitleWidth.
 */
@Composable
fun KioskCategoryTile(
    title: String,
    onTap: () -> Unit,
    titleFontSizeSp: TextUnit,
    titleMinHeight: Dp,
    tileWidth: Dp,
    modifier: Modifier = Modifier,
    maxTwoLineTitleWidth: Dp,
    textMeasurer: TextMeasurer,
    titleTextStyle: TextStyle,
) {
    val density = LocalDensity.current
    // Rounded to whole pixels because Constraints take integer sizes.
    val widthPx = with(density) { maxTwoLineTitleWidth.roundToPx() }
    val base = titleFontSizeSp.value.toInt()
    // Tries sizes from base down to base − 4 and keeps the first that fits in two lines. A base of
    // 14 tries 14, 13, 12, 11 and 10, then falls back to 10, where the Text ellipsizes. The result
    // is recomputed only when the title, width, base or style changes.
    val size = remember(title, widthPx, base, titleTextStyle) {
        (base downTo base - 4).firstOrNull { candidate ->
            !textMeasurer.measure(
                AnnotatedString(title),
                titleTextStyle.copy(fontSize = candidate.sp),
                maxLines = 2,
                constraints = Constraints(maxWidth = widthPx),
            ).hasVisualOverflow
        } ?: (base - 4)
    }
    Card(onClick = onTap, modifier = modifier) {
        Box(Modifier.fillMaxWidth().heightIn(min = titleMinHeight).padding(12.dp), contentAlignment = Alignment.Center) {
            Text(
                title,
                modifier = Modifier.width(tileWidth),
                style = titleTextStyle.copy(fontSize = size.sp),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
