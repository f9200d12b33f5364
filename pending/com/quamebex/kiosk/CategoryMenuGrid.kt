/*
 * Shows category JSON objects as a lazy grid of square, tappable cards. The column count and card
 * width come from the available width. Each card shows either an asset image or a placeholder,
 * with a two-line name strip along the bottom. That name's font size is measured ahead of time and
 * shrunk in at most two steps so it fits. Tapping a card passes the category's "id" string to
 * onSelect.
 */
package com.quamebex.kiosk

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.ranges.coerceAtLeast
import org.json.JSONObject

/** 카테고리 그리드 — 폭에 따라 2~4열, 카드 비율 1:1 */
@Composable
fun CategoryMenuGrid(
    categories: List<JSONObject>,
    config: KioskConfig,
    modifier: Modifier = Modifier,
    onSelect: (String) -> Unit,
) {
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // Below 420dp there are 2 columns, from 420dp up to 600dp there are 3, and 600dp or more
        // gives 4; for example, 500dp gives 3 columns.
        val columns = if (maxWidth < 600.dp) if (maxWidth < 420.dp) 2 else 3 else 4
        val gap = 16.dp
        // The gaps between columns are subtracted before dividing, matching the grid's
        // spacedBy(gap) with no side padding; for example, (500dp − 2 × 16dp) / 3 = 156dp.
        val cardW = (maxWidth - gap * (columns - 1)) / columns
        // The 24dp equals the label box's 12dp padding on each side, so 156dp leaves 132dp for
        // text; the 1dp floor keeps measurement constraints positive on very narrow widths.
        val labelAreaWidth = (cardW - 24.dp).coerceAtLeast(1.dp)
        val density = LocalDensity.current
        // 두 줄 라벨 높이: 줄 높이 × 2 + 여유 8dp
        val labelAreaHeight = with(density) { (cardTitleSize(config) + 6).sp.toDp() * 2 + 8.dp }
        // A single remembered measurer is reused for every card's font-fit checks.
        val measurer = rememberTextMeasurer()
        // The line height equals the base label size, the same value used for labelAreaHeight, so
        // shrinking the font never changes the strip's height; each item copies in its own
        // fontSize.
        val targetStyle = MaterialTheme.typography.titleLarge.copy(
            fontWeight = FontWeight.Bold,
            lineHeight = (cardTitleSize(config) + 6).sp,
            textAlign = TextAlign.Center,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        )

        // The grid spacing uses the same gap value that went into cardW, so the measured label
        // width matches the real cell.
        LazyVerticalGrid(
            columns = GridCells.Fixed(columns),
            modifier = Modifier
                .fillMaxSize()
                .testTag("category-grid"),
            verticalArrangement = Arrangement.spacedBy(gap),
            horizontalArrangement = Arrangement.spacedBy(gap),
            contentPadding = PaddingValues(top = 8.dp, bottom = 16.dp),
        ) {
            // Lazy grid keys must be unique, and optString gives "" when "id" is absent, so
            // categories with duplicate or missing ids would produce the same key.
            items(categories, key = { it.optString("id") }) { category ->
                val name = BobaI18n.localized(category.optJSONObject("name"))
                // An empty image string becomes null, which selects the placeholder branch below.
                val image = category.optString("image").ifEmpty { null }
                // 두 줄에 맞지 않으면 글자 크기를 단계적으로 줄인다
                val labelFontSize = run {
                    val baseFontSize = (cardTitleSize(config) + 6).sp
                    // Only the width is bounded, so overflow here means the name needs more than
                    // two lines at that width.
                    val constraints = Constraints(
                        maxWidth = with(density) { labelAreaWidth.roundToPx() },
                    )
                    val result = measurer.measure(
                        text = name,
                        style = targetStyle.copy(fontSize = baseFontSize),
                        maxLines = 2,
                        constraints = constraints,
                    )
                    // There are three outcomes: the base size, 92% of it, or 84% of it. For a 22sp
                    // base these are 22sp, 20.24sp and 18.48sp. The 84% size is not re-measured;
                    // any remaining overflow is left to the Text ellipsis.
                    if (result.hasVisualOverflow) {
                        val fittingSize = baseFontSize * 0.92f
                        measurer.measure(
                            text = name,
                            style = targetStyle.copy(fontSize = fittingSize),
                            maxLines = 2,
                            constraints = constraints,
                        ).let {
                            if (it.hasVisualOverflow) baseFontSize * 0.84f else fittingSize
                        }
                    } else baseFontSize
                }
                // The id is read again on click, so a category without an id reports "".
                Card(
                    onClick = { onSelect(category.optString("id")) },
                    modifier = Modifier.aspectRatio(1f),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surface,
                    ),
                    elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
                ) {
                    // The label strip is declared after the image, so it draws on top of it.
                    Box(Modifier.fillMaxSize()) {
                        if (image != null) {
                            AssetImage(
                                assetPath = image,
                                contentDescription = name,
                                modifier = Modifier.fillMaxSize(),
                            )
                        } else {
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .background(MaterialTheme.colorScheme.surfaceVariant),
                                contentAlignment = Alignment.Center,
                            ) {
                                // This placeholder fills the card when a category has no image
                                // path.
                                Text("☕", fontSize = 44.sp)
                            }
                        }
                        // 하단 라벨 스트립 — 좌우 패딩 확보, 가운데 정렬
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .align(Alignment.BottomCenter),
                        ) {
                            // The fixed height plus 10dp vertical padding gives every card the
                            // same strip size whatever its name length.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 12.dp, vertical = 10.dp)
                                    .height(labelAreaHeight),
                                contentAlignment = Alignment.BottomCenter,
                            ) {
                                // minLines = 2 makes one-line names take up the same two-line
                                // space.
                                Text(
                                    text = name,
                                    style = targetStyle.copy(fontSize = labelFontSize),
                                    color = MaterialTheme.colorScheme.onSurface,
                                    textAlign = TextAlign.Center,
                                    maxLines = 2,
                                    minLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
