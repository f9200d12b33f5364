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
        // Column count steps with available width: under 420dp gives 2, under 600dp gives 3,
        // otherwise 4.
        val columns = when {
            maxWidth < 420.dp -> 2
            maxWidth < 600.dp -> 3
            else -> 4
        }
        val spacing = 16.dp
        // Width left per column after the gaps, minus 24dp; e.g. 500dp wide gives 3 columns, (500
        // - 32) / 3 - 24 = 132dp. Never below 1dp.
        val tileWidth = ((maxWidth - spacing * (columns - 1)) / columns - 24.dp).coerceAtLeast(1.dp)
        val density = LocalDensity.current
        // Room for two title lines at the enlarged size, converted from sp so it tracks font
        // scaling.
        val maxTitleTwoLineHeight = with(density) {
            (config.cardTitleSize() + 6).sp.toDp() * 2
        }
        val tileHeight = maxTitleTwoLineHeight + 8.dp
        // One measurer is shared by every tile instead of one per item.
        val textMeasurer = rememberTextMeasurer()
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
            items(
                count = categories.size,
                key = { index -> categories[index].optString("id") }
            ) { index ->
                val category = categories[index]
                val title = category.optString("title")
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
